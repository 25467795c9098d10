/*
 * Synthesises short signalling tones as 16-bit little-endian PCM at 8000 samples per second. Each
 * pattern is a flat list of (duration in ms, frequency in Hz) pairs; generateTone renders it, and
 * the results are cached in static fields that the getters return directly. setVolume changes the
 * shared VOLUME and rebuilds every cached tone, and printTone dumps a tone as a Java byte array
 * literal.
 */
package de.zaldevex.telco.voip.api.audio;

public class ToneGenerator {
    /**
     * Percentage of full scale; generateTone reads it on each call, so tones built before a change
     * keep their old level until regenerated. At the default 30 the peak sample is
     * (int)(32767*0.3) = 9830.
     */
    public static double VOLUME = 30.0;
    
    /**
     * Pairs of duration in milliseconds and frequency in Hz; a frequency of 0 renders as silence
     * because sin(0) is 0 for every sample. The array length must be even.
     */
    private static final int[] overTonePattern = {
        75,0,
        75,1760,
        75,1176
    };
    
    private static final int[] connectionEstablishedPattern = {
        100,880,
        100,1176,
        100,1760
    };
    
    private static final int[] connectionLostPattern = {
        100,1760,
        100,1176,
        100,880
    };

    private static final int[] okayPattern = {
        150,880
    };
    
    private static final int[] errorPattern = {
        150,1760,
         75,   0,
        150,1760
    };
    
    private static final int[] startIncomingPattern = {
        75,1176,
        75,0,
        75,1176,
        75,0
    };
    
    private static final int[] messagePattern = {
         75,1760,
         75,0,
        150,1760,
         75,0,
         75,1760,
        150,0,
         75,1760,
         75,0,
        150,1760,
         75,0,
         75,   1760
    };
    
    /**
     * Static fields initialise in textual order, so the patterns above must be declared before
     * these calls; a pattern declared later would still be null here and generateTone would throw.
     * stopIncomingTone, startOutgoingTone and stopOutgoingTone share arrays with overTone and
     * okayTone.
     */
    private static byte[] overTone = generateTone(overTonePattern);
    private static byte[] connectionEstablishedTone = generateTone(connectionEstablishedPattern);
    private static byte[] connectionLostTone = generateTone(connectionLostPattern);
    private static byte[] okayTone = generateTone(okayPattern);
    private static byte[] errorTone = generateTone(errorPattern);
    private static byte[] startIncomingTone = generateTone(startIncomingPattern);
    private static byte[] stopIncomingTone = overTone;
    private static byte[] startOutgoingTone = okayTone;
    private static byte[] stopOutgoingTone = overTone;
    private static byte[] messageTone = generateTone(messagePattern);
    
    /**
     * Getters hand out the cached arrays themselves, not copies, so a caller writing into one
     * changes it for every later user.
     */
    public static byte[] getStartOutgoingTone() {
        return startOutgoingTone;
    }
    
    public static byte[] getStopOutgoingTone() {
        return stopOutgoingTone;
    }

    public static byte[] getStartIncommingTone() {
        return startIncomingTone;
    }
       
    public static byte[] getStopIncommingTone() {
        return stopIncomingTone;
    }
    
    public static byte[]  getOverTone() {
        return overTone;
    }
    
    public static byte[] getConnectionEstablishedTone() {
        return connectionEstablishedTone;
    }

    public static byte[] getConnectionLostTone() {
        return connectionLostTone;
    }
    
    public static byte[] getOkayTone() {
        return okayTone;
    }

    public static byte[] getErrorTone() {
        return errorTone;
    }

    public static byte[] getMessageTone() {
        return messageTone;
    }

    /**
     * The aliases are reassigned after overTone and okayTone are rebuilt; assigning them earlier
     * would leave them pointing at the arrays made with the old volume.
     */
    public static void setVolume(int volume) {
        VOLUME = volume;
        overTone = generateTone(overTonePattern);
        connectionEstablishedTone = generateTone(connectionEstablishedPattern);
        connectionLostTone = generateTone(connectionLostPattern);
        okayTone = generateTone(okayPattern);
        errorTone = generateTone(errorPattern);
        startIncomingTone = generateTone(startIncomingPattern);
        stopIncomingTone = overTone;
        startOutgoingTone = okayTone;
        stopOutgoingTone = overTone;        
        messageTone = generateTone(messagePattern);
    }
    
    public static void main(String args[]) {
        System.out.println("StopCall: ");
        printTone(overTonePattern);
    }

    /**
     * Renders 8 samples per millisecond at 2 bytes each, so okayPattern (150 ms at 880 Hz) yields
     * 1200 samples and 2400 bytes. Throws for null or odd-length input.
     */
    public static byte[] generateTone(int[] tone) {
        if(tone == null || (tone.length % 2) != 0) throw new IllegalArgumentException("Input was null or illegal");
        double volumeFactor = VOLUME / 100;
        
        /* Calculate overall length... */
        
        int len = 0;
        for(int i=0; i < tone.length; i+=2) {
            len += tone[i+0] * 8;
        }
        byte[] pcm = new byte[len * 2];
        int pos = 0;
        
        for(int i=0; i < tone.length; i+=2) {
            // Phase step per sample at 8000 Hz; for 880 Hz it is about 0.691 rad, one cycle every
            // ~9.1 samples.
            double rad = 2*Math.PI*tone[i+1] / 8000;
            int samples = tone[i+0] * 8;
            /* Phase starts at zero for each segment */
            for(int n = 0; n < samples; n++) {
                int sample = (int)(32767*volumeFactor*Math.sin(rad*n));
                // The clamp only takes effect when VOLUME exceeds 100, since below that the
                // product never passes 32767 in magnitude.
                sample = Math.max(Math.min(sample,32767),-32767);
                // Low byte first, then high byte: little-endian 16-bit samples.
                pcm[(pos*2)+0] = (byte)(sample >> 0);
                pcm[(pos*2)+1] = (byte)(sample >> 8);
                pos++;
            }
        }
        return pcm;
    }
    
    public static void printTone(int[] tone) {
        byte[] tone1 = generateTone(tone);

        System.out.println("PCM Data for generated tones: (length:" + tone1.length + ")");
        System.out.println("byte[] tone = new byte[]{");
        
        // Prints 20 bytes per line with a comma after every byte except the last, giving a literal
        // that can be pasted into Java source.
        for(int p = 0; (p*20) < tone1.length; p++) {
            StringBuffer buf = new StringBuffer();
            
            for(int i=0; (i < 20) && (p*20+i) < tone1.length; i++) {
                buf.append(tone1[p*20+i]);
                if(p*20+i != tone1.length-1)
                    buf.append(",");
            }
            System.out.println("\t" + buf.toString());

        }
        System.out.println("};");
    }
}
