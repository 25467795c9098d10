/*
 * Pairs a platform audio recorder with a Speex encoder through a connected pipe: the recorder
 * writes captured audio into the output end and the encoder reads from the input end. Callers
 * start the recorder and pull encoded packets with getNextPacket.
 */
package de.zaldevex.telco.voip.api.audio;

import de.zaldevex.telco.util.PipedInputStream;
import de.zaldevex.telco.util.PipedOutputStream;
import de.zaldevex.telco.voip.protocol.PTTCodec;

import java.io.IOException;

public class SpeexRecorder implements EncodingRecorder {
    Encoder       speexEncoder;
    AudioRecorder audioRecorder;
    
    public SpeexRecorder(CommonAudioFactory factory) throws IOException {
        PipedInputStream  input  = new PipedInputStream();
        PipedOutputStream output = new PipedOutputStream(input);
        
        speexEncoder = new SpeexEncoderImpl(input, factory.getSpeexQuality(), factory.getSpeexComplexity());
        audioRecorder = factory.getPlatformAudioRecorder(output);
    }

    @Override
    public PTTCodec getCodec() {
        // Each call returns a new PTTCodec naming Speex.
        return new PTTCodec(PTTCodec.CODEC_SPEEX);
    }

    @Override
    public byte[] getNextPacket() {
        return speexEncoder.getNextPacket();
    }

    @Override
    public void startRecorder() throws IOException {
        audioRecorder.startRecorder();
    }

    @Override
    public void stopRecorder() {
        audioRecorder.stopRecorder();
    }
}
