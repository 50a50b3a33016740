package eu.chainfire.libdslr;

/**
 * File type 
 */
public enum MediaType {
    /** JPEG image */
    JPEG,
    
    /** RAW (.CR2) image */
    RAW,

    /** MOV video */
    MOV;
}
