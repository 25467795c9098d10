package de.zaldevex.telco.voip.api.audio;

import de.zaldevex.telco.util.ChainedInputStream;
import de.zaldevex.telco.util.PipedInputStream;
import de.zaldevex.telco.util.PipedOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Encapsulates a audio player and the voip speex decorder into 
 * a voip decoder player.
 *
 */

public class SpeexPlayer implements DecodingPlayer {
    AudioPlayer audioPlayer;
    SpeexDecoderImpl speexDecoder;
    
    /**
     * Create a new SpeexPlayer. This instantiantes a speex decorder and a audio device player. 
     * 
     * @param factory Factory for audo classes
     * @param tones First tone to play or null
     * @param tones2 Last tone to play or null
     * @throws IOException Error creating streams/devices
     */
    
    public SpeexPlayer(CommonAudioFactory factory, byte tones[], byte tones2[]) throws IOException {
        // The decoder writes decoded audio into output. The player reads it back from input
        // through the chain built below.
        PipedInputStream  input  = new PipedInputStream();
        PipedOutputStream output = new PipedOutputStream(input);
        // The player sees one stream: tones first, then the decoded speech, then tones2. tones2
        // plays only after the speech part ends. A null tone array is skipped.
        ChainedInputStream finalInput = new ChainedInputStream();
        
        if(tones != null) finalInput.appenInputStream(new ByteArrayInputStream(tones));
        finalInput.appenInputStream(input);
        if(tones2 != null) finalInput.appenInputStream(new ByteArrayInputStream(tones2));
        audioPlayer = factory.getPlatformAudioPlayer(finalInput);
        speexDecoder = new SpeexDecoderImpl(output);
        // Decoding starts here, independently of startPlayer.
        speexDecoder.start();
    }
    
    /**
     * Pass data to the speex decoder.
     */
    
    @Override
    public void processData(byte pcm[], int length) {
        speexDecoder.processData(pcm, length);
    }
    
    /**
     * Stop/Free resources of speex decoder.
     */
    
    @Override
    public void stopDecoder() {
        speexDecoder.stop();
    }
    
    /**
     * Start audio player
     */
    
    @Override
    public void startPlayer() {
        audioPlayer.startPlayer();
    }
    
    /**
     * Stop audio player
     */
    
    @Override
    public void cancelPlayer() {
        audioPlayer.cancelPlayer();
    }

    /**
     * Wait till audio player completed.
     */
    
    @Override
    public void waitPlayerCompleted() throws InterruptedException {
        audioPlayer.waitPlayerCompleted();
    }
}
