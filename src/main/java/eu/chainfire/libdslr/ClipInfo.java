/*
 * Parses a little-endian clip description whose first int gives the size of the whole structure.
 * Five ints are always read: the size, then mode, resolution, frame rate and standard. A size of
 * at least 28 adds a skipped int and a codec. A size of at least 36 also adds a container and a
 * profile. Each raw code is mapped to an enum value, and a code with no case leaves that field's
 * default. Any bytes past the parsed header are consumed, and toString joins the decoded fields
 * into one line.
 */
package eu.chainfire.libdslr;

/**
 * Metadata about a clip
 */
public class ClipInfo {
    /**
     * These defaults stay in place when a field is absent or its code matches no case below.
     */
    public Resolution resolution = Resolution.UNKNOWN;
    public FrameRate frameRate = FrameRate.UNKNOWN;
    public VideoStandard videoStandard = VideoStandard.UNKNOWN;
    public ImageMode imageMode = ImageMode.NONE;
    public CodecType codec = CodecType.NA;
    public ContainerFormat container = ContainerFormat.UNKNOWN;
    public RecordingProfile profile = RecordingProfile.UNKNOWN;
    
    /**
     * Constructor
     * 
     * @param buffer Raw clip info data
     */
    public ClipInfo(byte[] buffer) {
        LittleEndianInputStream in = new LittleEndianInputStream(buffer); 
        
        // The size counts itself, so 20 bytes cover the size plus the four fields that are always
        // read.
        int struct_size = (int)in.readInt();
        
        int field_0_mode = (int)in.readInt(); // 8    = crop, 14   = HDR
        int field_1_res = (int)in.readInt();
        
        int field_2_framerate = (int)in.readInt();
        int field_3_standard = (int)in.readInt();
        // A codec of 0 matches no case below, so codec stays NA for a structure shorter than 28
        // bytes.
        int field_4_codec = 0;
        // 65535 matches no case below, so container and profile stay UNKNOWN for a structure
        // shorter than 36 bytes.
        int field_5_container = 65535;
        int field_6_profile = 65535;
        
        int header_size = 20;
        
        // Two more ints make 28 bytes: the first is read and discarded, the second is the codec.
        if (struct_size >= 28) {
            // skipped field
            in.readInt();
            field_4_codec = (int)in.readInt();
            
            header_size = 28;
        }
        if (struct_size >= 36) {
            field_5_container = (int)in.readInt();
            field_6_profile = (int)in.readInt();
            
            header_size = 36;
        }
        
        // Any mode other than these two leaves imageMode at NONE.
        switch (field_0_mode) {
            case 0x08: imageMode = ImageMode.CROP; break;
            case 0x0E: imageMode = ImageMode.HDR; break;
        }
        switch (field_1_res) {
            case 0x00: resolution = Resolution.X1920Y1080; break;
            case 0x01: resolution = Resolution.X1280Y720; break;
            case 0x02: resolution = Resolution.X640Y480; break;
            case 0x03: resolution = Resolution.X4096Y2160; break;
        }
        // Most rates accept more than one raw code; a code with no case leaves frameRate at
        // UNKNOWN.
        switch (field_2_framerate) {
            case 0x18:
            case 0x095E:
            case 0x0960: frameRate = FrameRate.FPS24; break;
            
            case 0x19:
            case 0x09C4: frameRate = FrameRate.FPS25; break;
            
            case 0x1E:
            case 0x0BB5: frameRate = FrameRate.FPS30; break;
            
            case 0x32:
            case 0x1388: frameRate = FrameRate.FPS50; break;
            
            case 0x3C:
            case 0x176A: frameRate = FrameRate.FPS60; break;
            
            case 0x2ED4: frameRate = FrameRate.FPS120; break;
        }
        switch (field_3_standard) {
            case 0x01: videoStandard = VideoStandard.X1; break;
            case 0x0C: videoStandard = VideoStandard.PAL; break;
            case 0x0F: videoStandard = VideoStandard.NTSC; break;
            case 0x18: videoStandard = VideoStandard.X24; break;
            case 0x1E: videoStandard = VideoStandard.X30; break;
        }
        switch (field_4_codec) {
            case 0x01: codec = CodecType.ALLI; break;
            case 0x03: codec = CodecType.IPB; break;
            case 0x04: codec = CodecType.MJPG; break;
        }
        switch (field_5_container) {
            case 0x00: container = ContainerFormat.MOV; break;
            case 0x01: container = ContainerFormat.MP4; break;
        }
        switch (field_6_profile) {
            case 0x00: profile = RecordingProfile.STANDARD; break;
            case 0x01: profile = RecordingProfile.LIGHT; break;
        }
        
        // skip remaining bytes of the structure
        for (int i = 0; i < (struct_size - header_size); i++) {
            in.readByte();
        }        
    }
    
    /**
     * Get a human-friendly representation as String
     * 
     * @return String with resolution / framerate / mode / codec / container / profile
     */
    @Override
    public String toString() {
        // Worked example: 1920x1080, FPS25, CROP, IPB, MOV and STANDARD give "1920x1080@25 (crop)
        // IPB (MOV)".
        String __ = "";
        
        if (resolution == Resolution.X1920Y1080) __ += "1920x1080";
        else if (resolution == Resolution.X1280Y720) __ += "1280x720";
        else if (resolution == Resolution.X640Y480) __ += "640x480";
        else if (resolution == Resolution.X4096Y2160) __ += "4096x2160";
        else __ += "?x?";
        __ += "@";
        // Any rate without a case here prints "?".
        if (frameRate == FrameRate.FPS24) __ += "24";
        else if (frameRate == FrameRate.FPS25) __ += "25";
        else if (frameRate == FrameRate.FPS30) __ += "30";
        else if (frameRate == FrameRate.FPS50) __ += "50";
        else if (frameRate == FrameRate.FPS60) __ += "60";
        else if (frameRate == FrameRate.FPS120) __ += "120";
        else __ += "?";
        // NONE mode, NA codec and UNKNOWN container each add nothing to the string.
        if (imageMode == ImageMode.CROP) __ += " (crop)";
        else if (imageMode == ImageMode.HDR) __ += " (HDR)";
        if (codec == CodecType.ALLI) __ += " ALL-I";
        else if (codec == CodecType.IPB) __ += " IPB";
        else if (codec == CodecType.MJPG) __ += " MJPG";
        if (container == ContainerFormat.MOV) __ += " (MOV)";
        else if (container == ContainerFormat.MP4) __ += " (MP4)";
        // Only LIGHT is printed; STANDARD and UNKNOWN profiles add nothing.
        if (profile == RecordingProfile.LIGHT) __ += " (Light)";
        
        return __;
    }
}
