package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.audio.DecodingPlayer;

/**
 * Player that accepts and discards all audio. Every method returns at once.
 */
class NoOpPlayer implements DecodingPlayer {

	NoOpPlayer(final ClientAudioFactory aFactory) {
		factory = aFactory;
	}

	@Override
	public void cancelPlayer() {

	}

	final ClientAudioFactory factory;

	@Override
	public void processData(final byte[] rdata, final int codecType) {

	}

	@Override
	public void startPlayer() {

	}

	@Override
	public void stopDecoder() {

	}

	@Override
	public void waitPlayerCompleted() throws InterruptedException {

	}

}
