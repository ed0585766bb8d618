/*
 * Forwards speech start, end and recognition candidates to one EarsEventListener, which must be
 * set before listening starts because the start and end callbacks call it directly. startListening
 * asks for free-form recognition of up to five candidates and mutes the system stream when the
 * listen beep is off. The recognition listener calls startListening again after each result while
 * keepListening is set. stopListening only clears that flag and unmutes, so the session in
 * progress ends on its own; dispose stops and releases the recognizer.
 */
package com.honeywell.plugins.ar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.honeywell.misc.HSMLog;

import java.util.ArrayList;

/**
 * Wraps SpeechRecognizer for continuous listening: after each result or error, but for a missing
 * permission, it restarts itself until stopListening is called.
 */
class Ears
{
	private SpeechRecognizer 		recognizer; 
	private Intent 					intent;
	private boolean 				keepListening = true;	
	private AudioManager 			audioManager;
	private boolean 				enableListenBeep = true;
	/**
	 * Records the last mute request, so the restart after every result or error changes the stream
	 * only when the wanted state differs.
	 */
	private boolean 				streamMuted = false;
	private EarsEventListener 		listener;
	
	@SuppressLint("InlinedApi")
	public Ears(Context context)
	{
		intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	    intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,context.getPackageName());
	    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
	    
	    recognizer = SpeechRecognizer.createSpeechRecognizer(context); 
	    recognizer.setRecognitionListener(recognitionListener);
	    
	    audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	}
	
	public void setOnEarsEventListener(EarsEventListener listener)
	{
		this.listener = listener;
	}
	
	public static boolean IsAvailable(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // Requires both an active network and an installed recognition service.
	    return cm.getActiveNetworkInfo() != null && SpeechRecognizer.isRecognitionAvailable(context);
	}
	
	public void startListening()
	{
		try
		{
			keepListening = true;		  
			recognizer.startListening(intent);
			
			//mute the system stream to silence the listening beep; a restart repeats no request already made
			boolean mute = !enableListenBeep;
			if(mute != streamMuted)
			{
				audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, mute);
				streamMuted = mute;
			}
		}
		catch(Exception ex)
		{
			HSMLog.e(ex);
		}
	}
	
	public void stopListening()
	{
		// Does not stop the recognizer itself; the running session ends with a result or error,
		// after which no restart happens.
		keepListening = false;
		audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
		streamMuted = false;
	}
	
	public void enableListenBeep(boolean enabled)
	{
		enableListenBeep = enabled;
	}
	
	public void dispose()
	{
		try
		{
			if(recognizer!=null)
			{
				recognizer.stopListening();
				recognizer.destroy();
			}
		}
		catch(Exception ex)
		{
			HSMLog.e(ex);
		}
	}
	
	private RecognitionListener recognitionListener = new RecognitionListener()
	{
		public void onReadyForSpeech(Bundle params)
		{

		}

		public void onBeginningOfSpeech()
		{
			listener.onBeginningOfSpeech();
		}

		public void onRmsChanged(float rmsdB)
		{

		}

		public void onBufferReceived(byte[] buffer)
		{

		}

		public void onEndOfSpeech()
		{
			listener.onEndOfSpeech();
		}

		public void onError(int error)
		{
			// Restarts after any error while keepListening is set, e.g. a no-match timeout, but not
			// after a missing permission, which a restart cannot cure.
			if(keepListening && error != SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) startListening(); //continuously parse for results
		}

		public void onResults(Bundle results)
		{
			try
			{   
				if(listener!=null)
				{
					ArrayList<String> voiceResults = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
					listener.onSpeachRecognition(voiceResults);
				}
				
				// Results reach the listener before the restart, and the restart happens even with
				// no listener set.
				if(keepListening) startListening(); //continuously parse for results
			}
			catch(Exception ex)
			{
				HSMLog.e(ex);
			}
		}

		@Override
		public void onPartialResults(Bundle partialResults)
		{
		}

		@Override
		public void onEvent(int eventType, Bundle params)
		{
		}
	};
}
