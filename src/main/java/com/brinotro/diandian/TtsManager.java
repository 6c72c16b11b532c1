package com.brinotro.diandian;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Text-to-speech for calling numbers, on the system's speech engine in Chinese.
 */
public final class TtsManager implements TextToSpeech.OnInitListener {

    private final TextToSpeech tts;
    private boolean ready = false;

    public TtsManager(Context context) {
        tts = new TextToSpeech(context, this);
    }

    @Override
    public void onInit(int status) {
        ready = status == TextToSpeech.SUCCESS
                && tts.setLanguage(Locale.CHINA) >= TextToSpeech.LANG_AVAILABLE;
    }

    /**
     * Speaks text, dropping what is still being spoken. Throws IllegalStateException while the
     * engine is not ready (not started, or no Chinese voice).
     */
    @SuppressWarnings("deprecation")
    public void speak(String text) {
        if (!ready) {
            throw new IllegalStateException("TextToSpeech not ready");
        }
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }
}
