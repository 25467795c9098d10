package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.audio.DecodingPlayer;
import de.zaldevex.telco.voip.api.audio.EncodingRecorder;
import de.zaldevex.telco.voip.api.audio.PTTAudioFactory;
import de.zaldevex.telco.voip.protocol.PTTCodec;

import java.io.IOException;

/**
 * Audio factory bound to one ActionLoop. Incoming audio goes to NoOpPlayer; outgoing audio is
 * encoded by SpeexRecorder from the owner's input stream.
 */
class ClientAudioFactory implements PTTAudioFactory {
	final ActionLoop owner;

	ClientAudioFactory(final ActionLoop aOwner) {
		owner = aOwner;
	}

	@Override
	public DecodingPlayer createPlayer(final PTTCodec codec, final String alias, final byte[] audioHints1,
			final byte[] audioHints2) throws IOException {
		return new NoOpPlayer(this);
	}

	@Override
	public EncodingRecorder createRecorder() throws IOException {
		return new SpeexRecorder(this);
	}

	@Override
	public int getCapabilities() {
		return 3;
	}

	@Override
	public void playTone(final byte[] tonesEncoded, final boolean suppressSpeaker) {

	}

}
