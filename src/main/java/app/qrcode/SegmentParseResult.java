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

/**
 * @author Pablo Orduña, University of Deusto (pablo.orduna@deusto.es)
 * @author Eduardo Castillejo, University of Deusto (eduardo.castillejo@deusto.es)
 */
final class SegmentParseResult {

  /**
   * Null when built with the one-argument constructor, so callers must check it before use.
   */
  private final DecodedSegment decodedInformation;
  /**
   * Independent of the segment: a result can carry a segment and still be unfinished, or be
   * finished with none.
   */
  private final boolean finished;

  /**
   * Shorthand that delegates with a null segment.
   */
  SegmentParseResult(boolean finished) {
    this(null, finished);
  }

  /**
   * Both values are stored as given and never change.
   */
  SegmentParseResult(DecodedSegment information, boolean finished) {
    this.finished = finished;
    this.decodedInformation = information;
  }

  /**
   * May return null, as noted for decodedInformation.
   */
  DecodedSegment getDecodedInformation() {
    return this.decodedInformation;
  }

  boolean isFinished() {
    return this.finished;
  }
}
