/*
 * Copyright (C) 2010 ZXing authors
 *
 * Licensed under the Apache License, Version 2.0 (the "License");
 * you may not use this file except in compliance with the License.
 * You may obtain a copy of the License at
 *
 *      http://www.apache.org/licenses/LICENSE-2.0
 *
 * Unless required by applicable law or agreed to in writing, software
 * distributed under the License is distributed on an "AS IS" BASIS,
 * WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied.
 * See the License for the specific language governing permissions and
 * limitations under the License.
 */

/*
 * These authors would like to acknowledge the Spanish Ministry of Industry,
 * Tourism and Trade, for the support in the project TSI020301-2008-2
 * "PIRAmIDE: Personalizable Interactions with Resources on AmI-enabled
 * Mobile Dynamic Environments", led by Treelogic
 * ( http://www.treelogic.com/ ):
 *
 *   http://www.piramidepse.com/
 */

package app.qrcode;

import com.google.zxing.FormatException;

import lombok.SneakyThrows;

/**
 * @author Pablo Orduña, University of Deusto (pablo.orduna@deusto.es)
 * @author Eduardo Castillejo, University of Deusto (eduardo.castillejo@deusto.es)
 */
final class NumericDecodeResult extends DecodedObject {

  /**
   * Each digit is 0 to 9, or 10 for FNC1; the constructor rejects anything else.
   */
  private final int firstDigit;
  private final int secondDigit;

  static final int FNC1 = 10;

  @SneakyThrows
  NumericDecodeResult(int newPosition, int firstDigit, int secondDigit) {
    super(newPosition);

    // Both digits must lie in 0..10 inclusive. For example, (3, 10) passes with the second digit
    // as FNC1, while (11, 0) or (-1, 5) throws before any field is set.
    if (firstDigit < 0 || firstDigit > 10 || secondDigit < 0 || secondDigit > 10) {
      throw FormatException.getFormatInstance();
    }

    this.firstDigit  = firstDigit;
    this.secondDigit = secondDigit;
  }

  int getFirstDigit() {
    return this.firstDigit;
  }

  int getSecondDigit() {
    return this.secondDigit;
  }

  /**
   * True only for the value 10; 0 to 9 are plain digits.
   */
  boolean isFirstDigitFNC1() {
    return this.firstDigit == FNC1;
  }

  boolean isSecondDigitFNC1() {
    return this.secondDigit == FNC1;
  }

}
