package com.genius.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Replacement for the audio library's WAV header: the 44-byte little-endian RIFF/WAVE header
 * built from the fields as they are set.
 */
public class WaveHeader {
    public int fileLength;
    public int FmtHdrLeth;
    public short FormatTag;
    public short Channels;
    public int SamplesPerSec;
    public int AvgBytesPerSec;
    public short BlockAlign;
    public short BitsPerSample;
    public int DataHdrLeth;

    public byte[] getHeader() {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[] {'R', 'I', 'F', 'F'}).putInt(fileLength);
        b.put(new byte[] {'W', 'A', 'V', 'E', 'f', 'm', 't', ' '}).putInt(FmtHdrLeth);
        b.putShort(FormatTag).putShort(Channels).putInt(SamplesPerSec).putInt(AvgBytesPerSec);
        b.putShort(BlockAlign).putShort(BitsPerSample);
        b.put(new byte[] {'d', 'a', 't', 'a'}).putInt(DataHdrLeth);
        return b.array();
    }
}
