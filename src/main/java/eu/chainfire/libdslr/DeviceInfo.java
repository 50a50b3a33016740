package eu.chainfire.libdslr;

/**
 * Contains structured data from {@link PtpDevice#getDeviceInfo()}
 */
public class DeviceInfo {
    /** StandardVersion field from PTP_OC_GetDeviceInfo */
    public int standardVersion = -1;
    /** VendorExtensionID field from PTP_OC_GetDeviceInfo */
    public long vendorExtensionId = -1;
    /** VendorExtensionVersion field from PTP_OC_GetDeviceInfo */
    public int vendorExtensionVersion = -1;
    /** VendorExtensionDesc field from PTP_OC_GetDeviceInfo */
    public String vendorExtensionDesc = null;
    /** FunctionalMode field from PTP_OC_GetDeviceInfo */
    public int functionalMode = -1;
    /** OperationsSupported field from PTP_OC_GetDeviceInfo */
    public int[] operationsSupported = null;
    /** EventsSupported field from PTP_OC_GetDeviceInfo */
    public int[] eventsSupported = null;
    /** DevicePropertiesSupported field from PTP_OC_GetDeviceInfo */
    public int[] propertiesSupported = null;
    /** CaptureFormats field from PTP_OC_GetDeviceInfo */
    public int[] captureFormats = null;
    /** ImageFormats field from PTP_OC_GetDeviceInfo */
    public int[] imageFormats = null;
    /** Manufacturer field from PTP_OC_GetDeviceInfo */
    public String manufacturer = null;
    /** Model field from PTP_OC_GetDeviceInfo */
    public String model = null;
    /** DeviceVersion field from PTP_OC_GetDeviceInfo */
    public String deviceVersion = null;
    /** SerialNumber field from PTP_OC_GetDeviceInfo */
    public String serialNumber = null;
}
