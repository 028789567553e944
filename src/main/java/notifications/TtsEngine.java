/*
 * Speaks text through one Android TextToSpeech that is built lazily. The first speak creates the
 * engine and leaves the speaking to the init callback, which sets the language from the app
 * locale. Later calls speak straight away. Rate and pitch use a scale where 50 means normal speed
 * and pitch. A failed init or an unsupported language shuts the engine down, so the next speak
 * starts over. ready and speaking are volatile flags shared between speak and the init callback.
 */
package notifications;

import android.speech.tts.TextToSpeech;

import java.util.HashMap;

import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;

import app.common.AppLogger;

public class TtsEngine {

    /**
     * These hold the last rate and pitch applied, on the 50-is-normal scale, so unchanged values
     * are not sent again.
     */
    private int speechRate = 50;
    private int pitch = 50;
    private TextToSpeech tts = null;

    private volatile boolean ready = false;
    private volatile boolean speaking = false;


    /**
     * Nothing is spoken before init has succeeded. Volume on a 0 to 100 scale becomes the "volume"
     * parameter, so 80 gives "0.8"; 100 is left out. Queue mode 0 is QUEUE_FLUSH, which drops
     * anything still queued.
     */
    private void speakText(String text, int volume) {
        if (this.ready) {
            this.speaking = true;
            HashMap<String, String> params = new HashMap<>();
            if (volume != 100) {
                params.put("volume", "" + (((float) volume) / 100.0f));
            }
            this.tts.speak(text, 0, params);
        }
    }

    public void release() {
        try {
            // ready is cleared first, so speakText stays silent until a new engine has
            // initialized.
            this.ready = false;
            if (this.tts != null) {
                this.tts.shutdown();
            }
            this.tts = null;
        } catch (Exception e) {
            AppLogger.error("TTSEngine", "~release", e);
        }
    }

    public void speak(final String text, final int volume, int speechRate, int pitch) {
        // Any speech in progress is cut off before the new text is handled.
        stopSpeaking();
        boolean createTTS = false;
        if (this.tts == null) {
            createTTS = true;
        }
        if (createTTS) {
            this.tts = new TextToSpeech(App.getContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int state) {
                    try {
                        String strToast;
                        if (state == TextToSpeech.SUCCESS) {
                            // The language comes from the app's configured locale, not from a
                            // parameter.
                            int result = TtsEngine.this.tts.setLanguage(App.getContext().getResources().getConfiguration().locale);
                            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                                AppLogger.errorMessage("TTSEngine", "~TTS result: " + result);
                                strToast = App.getString(R.string.language_is_not_supported);
                                AppLogger.toast(strToast);
                                // The next speak() tries a new engine.
                                TtsEngine.this.release();
                                return;
                            }
                            TtsEngine.this.ready = true;
                            TtsEngine.this.speakText(text, volume);
                            return;
                        }
                        AppLogger.errorMessage("TTSEngine", "~TTS status: " + state);
                        strToast = App.getString(R.string.tts_error) + ": " + state;
                        AppLogger.toast(strToast);
                        TtsEngine.this.release();
                    } catch (Exception e) {
                        AppLogger.error("TTSEngine", "~onInit", e);
                    }
                }
            });
        }
        // A new engine starts at its defaults, so it is given the rate and pitch in any case.
        if (createTTS || speechRate != this.speechRate) {
            // Example: a rate of 75 gives 1.5 and 50 gives 1.0. Pitch is scaled the same way
            // below.
            this.tts.setSpeechRate(((float) speechRate) / 50.0f);
        }
        this.speechRate = speechRate;
        if (createTTS || pitch != this.pitch) {
            this.tts.setPitch(((float) pitch) / 50.0f);
        }
        this.pitch = pitch;
        // A new engine speaks only from onInit, which passes the same text and volume to
        // speakText.
        if (!createTTS) {
            speakText(text, volume);
        }
    }

    /**
     * stop is called only when speakText has run since the last stop; the flag is cleared either
     * way.
     */
    public void stopSpeaking() {
        if (this.tts != null && this.speaking) {
            this.tts.stop();
        }
        this.speaking = false;
    }
}
