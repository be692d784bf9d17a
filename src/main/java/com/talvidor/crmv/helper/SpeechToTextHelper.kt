/*
 * Runs continuous speech recognition on Android's SpeechRecognizer and passes the best match of
 * each utterance to a bound callback. The constructor picks a recognition service, creates the
 * recognizer with itself as listener, and builds one intent that every later start reuses. After
 * each final result or error the helper starts listening again by itself, with no delay after
 * results and one second after errors, until endRecognizer removes the pending restart and
 * cancels. Bind the result handler before starting, since a result that arrives with no handler is
 * dropped.
 */
package com.talvidor.crmv.helper

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

import java.util.Locale

class SpeechToTextHelper(context: Context) : RecognitionListener {

    private var recognizerResultHandler: ((String) -> Unit)? = null

    private var recognizer: SpeechRecognizer? = null

    private var intent: Intent? = null

    private var restartHandler: Handler? = null

    /**
     * The same Runnable instance is posted by onError and removed by endRecognizer, so it must
     * stay one shared field for removeCallbacks to find it.
     */
    private val restartRunnable = Runnable { recognizer?.startListening(intent) }

    init {
        // When getComponentName returns null, the no-argument overload lets the platform choose
        // the service.
        recognizer = getComponentName(context)?.let {
            SpeechRecognizer.createSpeechRecognizer(context, it)
        } ?: SpeechRecognizer.createSpeechRecognizer(context)
        recognizer?.setRecognitionListener(this)
        intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent?.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
        intent?.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().language)
        intent?.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        intent?.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
        intent?.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        // Only one candidate is requested, and onResults reads just the first entry.
        intent?.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
    }

    fun startRecognizer() {
        recognizer?.startListening(intent)
    }

    fun endRecognizer() {
        restartHandler?.removeCallbacks(restartRunnable)
        recognizer?.cancel()
    }

    fun bindRecognizerResult(handler: (String) -> Unit) {
        recognizerResultHandler = handler
    }

    // Picks a recognition service that is not the system default one, if any is installed before it
    private fun getComponentName(context: Context): ComponentName? {
        // The loop returns the last service listed before the one whose package matches this
        // setting. If the setting is missing, nothing matches and the last listed service wins; if
        // the match is listed first or no service is installed, the result is null.
        val recognitionEngineKey = "voice_recognition_service"
        val componentName = Settings.Secure.getString(context.contentResolver, recognitionEngineKey)
                ?.let { ComponentName.unflattenFromString(it) }
        val pm = context.packageManager
        val list = pm.queryIntentServices(Intent("android.speech.RecognitionService"), 0x20000)
        var name: ComponentName? = null
        for (info in list) {
            if (info.serviceInfo.packageName == componentName?.packageName) {
                break
            }
            name = ComponentName(info.serviceInfo.packageName, info.serviceInfo.name)
        }
        return name
    }

    override fun onReadyForSpeech(params: Bundle?) {

    }

    override fun onRmsChanged(rmsdB: Float) {

    }

    override fun onBufferReceived(buffer: ByteArray?) {

    }

    override fun onPartialResults(partialResults: Bundle?) {

    }

    override fun onEvent(eventType: Int, params: Bundle?) {

    }

    override fun onBeginningOfSpeech() {

    }

    override fun onEndOfSpeech() {

    }

    override fun onError(error: Int) {
        recognizer?.cancel()
        // Each error creates a fresh Handler on the calling thread's looper, and only the latest
        // one is kept so that endRecognizer can remove its pending restart.
        restartHandler = Handler().also {
            it.postDelayed(restartRunnable, 1000)
        }
    }

    override fun onResults(results: Bundle?) {
        val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        matches?.firstOrNull()?.let { recognizerResultHandler?.invoke(it) }
        // Restarting here keeps the listening loop going after every result, including one with no
        // matches.
        recognizer?.startListening(intent)
    }

}
