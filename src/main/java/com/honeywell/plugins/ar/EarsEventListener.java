/*
 * Callbacks through which Ears reports speech start, end and recognized candidates.
 */
package com.honeywell.plugins.ar;

import java.util.ArrayList;

interface EarsEventListener 
{
	void onSpeachRecognition(ArrayList<String> voiceResults);
	void onBeginningOfSpeech();
	void onEndOfSpeech();
}
