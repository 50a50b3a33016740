/*
 * Models one row of the live-view settings list and produces both the text shown for it and the
 * dialog that changes it. A row is either literal (title only) or keyed by an int that
 * getPreferenceKey maps to a SharedPreferences name. getStoredValue reads that preference with a
 * per-key default, and getDisplayValue turns the result into a localized resource named by a
 * prefix plus the stored value. showChoiceDialog builds an AlertDialog per key and hands the
 * choice to a listener that receives this item, while camera-backed keys read their values from
 * the activity's camera service. Its return value tells the caller whether the click was handled
 * here.
 */
package eu.chainfire.dslrcontroller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;

import eu.chainfire.libdslr.ClipInfo;
import eu.chainfire.libdslr.PTPActivity;
import eu.chainfire.libdslr.PtpServiceConnection;
import eu.chainfire.libdslr.QualityList;
import eu.chainfire.libdslr.Settings;
import eu.chainfire.libdslr.StorageVolume;

import java.io.File;

public class SettingItem {
	/**
	 * Stays -1 for literal items, which match none of the key branches. Unless an override is set,
	 * getDisplayValue then returns "Not yet implemented" and showChoiceDialog returns false.
	 */
	public int key = -1;
	public boolean literal = false;
	public String title = "";

	/**
	 * Default for keys without one of their own, so getStoredValue returns null for them when
	 * nothing is saved.
	 */
	public static final String NULL_VALUE = null;
	
	/**
	 * When non-null, getDisplayValue returns it unchanged and skips every key-based lookup.
	 */
	private String overrideValue = null;
	LiveViewActivity activity = null;
	private SharedPreferences prefs = null;
	
	public SettingItem(LiveViewActivity activity) {
		this.activity = activity;
		// All items read the app's default preference store, so items with the same key see each
		// other's saved values.
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
	}

	/**
	 * Builds a keyed item. A non-null overridevalue fixes the displayed text regardless of what is
	 * stored.
	 */
	public static SettingItem createSetting(LiveViewActivity activity, int key, String title, String overridevalue) {
		SettingItem item = new SettingItem(activity);
		
		item.key = key;
		item.literal = false;
		item.title = title;
		item.overrideValue = overridevalue;
		
		return item;
	}

	/**
	 * Builds a title-only item. key keeps its -1 default, so no preference name or dialog is tied
	 * to it.
	 */
	public static SettingItem createLiteralSetting(LiveViewActivity activity, String title) {
		SettingItem item = new SettingItem(activity);
		
		item.literal = true;
		item.title = title;
		
		return item;
	}
	
	/**
	 * Only keys 61443 to 61458 have preference names. Any other key, including 61441, 61442, 61459
	 * and 61460, gets null, so saveValue writes nothing for it and getStoredValue returns its
	 * default without reading prefs.
	 */
	public static String getPreferenceKey(int key) {
		if (key == 61443) return "liveview_resolution";
		if (key == 61444) return "renderer_quality";
		if (key == 61445) return "renderer_framelimit";
		if (key == 61446) return "filter";
		if (key == 61447) return "mirroring";
		if (key == 61448) return "imagereview";
		if (key == 61449) return "followshot_timeout";
		if (key == 61450) return "silent_shooting";
		if (key == 61451) return "strobe_recharge";
		if (key == 61452) return "focus_pull";
		if (key == 61453) return "storage_location";
		if (key == 61454) return "storage_location_local";
		if (key == 61455) return "gallery";
		if (key == 61456) return "STARTUPLIVEVIEW";
		if (key == 61457) return "contcapbtn";
		if (key == 61458) return "bulbcapbtn";
		return null;
	}

	/**
	 * Does nothing unless both the facade and its service exist. The new dialog and the
	 * addToGallery flag go to the listener, which reports progress.
	 */
	void updateGallery(boolean addToGallery) {
		PtpServiceConnection facade = activity.getCameraFacade();
		
		if ((facade != null) && (facade.service != null)) {
			ProgressDialog progressDialog = new ProgressDialog(activity);
			// new Handler() binds to the calling thread's Looper, so this must run on a thread
			// that has one, such as the UI thread.
			facade.service.rescanMedia(
					addToGallery, true, new Handler(), 
					new GalleryProgressListener(this, progressDialog, addToGallery));
		}
	}
	
	/**
	 * Looks up a string resource by name at runtime. getIdentifier returns 0 when no resource
	 * matches, which yields "Unknown" instead of an exception.
	 */
	private String getLocalizedString(String stringName) {
		int stringId = activity.getResources().getIdentifier(stringName, "string", activity.getPackageName());
		
		String ret = "Unknown";
		
		if (stringId != 0) {
			ret = activity.getString(stringId);
		}
		
		return ret;
	}
	
	/**
	 * Most keys build a resource name from a fixed prefix and the stored value, so an unexpected
	 * stored value shows as "Unknown". Keys that depend on the camera or on capture state fall
	 * back to "Not currently available".
	 */
	public String getDisplayValue() {
		String ret = null;
		
		if (overrideValue != null) {
			ret = overrideValue;
		} else {
			if (key == 61446) {
				// With nothing saved, getStoredValue returns "none", so the lookup is
				// conf_filter_value_none.
				ret = getLocalizedString("conf_filter_value_" + getStoredValue());
			} else if (key == 61444) {
				ret = getLocalizedString("conf_renderer_quality_value_" + getStoredValue());
			} else if (key == 61445) {
				ret = getLocalizedString("conf_renderer_framelimit_value_" + getStoredValue());
			} else if (key == 61447) {
				ret = getLocalizedString("conf_mirroring_value_" + getStoredValue());
			} else if (key == 61448) {
				ret = getLocalizedString("conf_imagereview_value_" + getStoredValue());
			} else if (key == 61449) {
				ret = getLocalizedString("conf_followshot_timeout_value_" + getStoredValue());
			} else if (key == 61450) {
				ret = getLocalizedString("conf_silent_shooting_value_" + getStoredValue());
			} else if (key == 61451) {
				ret = getLocalizedString("conf_strobe_recharge_value_" + getStoredValue());	
			} else if (key == 61452) {
				ret = getLocalizedString("conf_focus_pull_value_" + getStoredValue());
			} else if (key == 61456) {
				ret = getLocalizedString("conf_startupliveview_value_" + getStoredValue());	
			} else if (key == 61457) {
				ret = getLocalizedString("conf_contcapbtn_value_" + getStoredValue());	
			} else if (key == 61458) {
				ret = getLocalizedString("conf_bulbcapbtn_value_" + getStoredValue());	
				
			} else if (key == 61453) {
				// showChoiceDialog follows the same two checks. Without sound it shows its
				// unsupported message, and while capturing it shows nothing.
				if (activity.isCapturing()) {
					ret = "Not currently available";
				} else if (!activity.isSoundEnabled()) {
					ret = "Camera only";
				} else {
					ret = getLocalizedString("conf_storage_location_value_" + getStoredValue());
				}
			} else if (key == 61454) {
				// Becomes true only when the service resolves the stored path to a StorageVolume.
				// Capturing, a missing service or an unmatched path all end at "Not currently
				// available".
				boolean valid = false;
				if (!activity.isCapturing()) {
					PtpServiceConnection facade = activity.getCameraFacade();
					if ((facade != null) && (facade.service != null)) {
						// With nothing saved, getStoredValue returns null here, since 61454 has no
						// default.
						StorageVolume sv = facade.service.findDirectory(getStoredValue());
						if (sv != null) {
							valid = true;
							String cp = null;
							// getCanonicalPath can throw IOException. cp then stays null and only
							// the label is shown; otherwise label and path go on two lines.
							try {
								cp = new File(sv.getPath()).getCanonicalPath();
							} catch (Exception e) {							
							}
							
							if (cp == null) {
								ret = sv.getLabel();
							} else {
								ret = sv.getLabel() + "\n" + cp;
							}
						}
					}
				}
				if (!valid) {
					ret = "Not currently available";
				}

			} else if (key == 61455) {
				if (activity.isCapturing()) {
					ret = "Not currently available";
				} else {
					ret = getLocalizedString("conf_storage_gallery_value_" + getStoredValue());
				}
			} else if (key == 61441 || key == 61442) {
				boolean valid = false;
				// image quality (61441) is also shown while capturing
				if(!activity.isCapturing() || key == 61441) {
					PtpServiceConnection facade = activity.getCameraFacade();
					if ((facade != null) && (facade.service != null)) {
						Settings settings = null;
						if (key == 61441) {
							// The value counts only when blobOptions is non-empty. The current
							// value itself is decoded from blobValue, not from the options.
							settings = facade.service.readValue(53536L);
							if ((settings != null) && (settings.blobOptions.length > 0)) {
								valid = true;
								ret = (new QualityList(settings.blobValue.data)).toString(); 	
							}
						} else {
							// Tries three property codes in order and keeps the first non-null
							// result. showChoiceDialog uses the same order, so the shown value and
							// the offered list come from the same property.
							if (settings == null) {
								settings = facade.service.readValue(53709L);
							}
							if (settings == null) {
								settings = facade.service.readValue(53708L);
							}
							if (settings == null) {
								settings = facade.service.readValue(53694L);
							}
							
							if ((settings != null) && (settings.blobOptions.length > 0)) {
								valid = true;
								ret = (new ClipInfo(settings.blobValue.data)).toString(); 	
							}
						}
					}
				}
				if (!valid) {
					ret = "Not currently available";
				}
			} else if (key == 61443) {
				PtpServiceConnection facade = activity.getCameraFacade();
				// The resolution row needs the service to report a resolution list; without one
				// the stored value is not shown.
				if ((facade == null) || (facade.service == null) || !facade.service.hasResolutionList()) {
					ret = "Not currently available";
				} else {
					ret = getLocalizedString("conf_liveview_resolution_value_" + getStoredValue());
				}
			} else if (key == 61460) {
				// 61460 has no preference name and reads the boolean "BT601" directly, followed by
				// a description line. showChoiceDialog toggles the same flag.
				ret = prefs.getBoolean("BT601", false) ? "Enabled" : "Disabled";
				ret = ret + "\n" + activity.getString(R.string.conf_bt601_description);
			} else	{
				// Reached by literal items (key -1) and by keys such as 61459 that have no display
				// text here.
				ret = "Not yet implemented";
			}
		}
		
		return ret;
	}
	
	/**
	 * Delegates to PTPActivity.createDialogBuilder when the context is one, and otherwise returns
	 * a plain AlertDialog.Builder.
	 */
	public AlertDialog.Builder createDialogBuilder(Context context) {
		if (context instanceof PTPActivity) {
			return ((PTPActivity)context).createDialogBuilder(context);
		} else {
			return new AlertDialog.Builder(context);
		}
	}
	
	public void showDialog(Dialog dialog) {
		if (activity instanceof PTPActivity) {
			activity.showDialog(dialog);
		} else {
			dialog.show();
		}
	}
	
	/**
	 * The local String key shadows the int field, hence this.key. commit writes synchronously, and
	 * keys without a preference name write nothing.
	 */
	public void saveValue(String newValue) {
		String key = getPreferenceKey(this.key);
		if (key != null) {
			prefs.edit().putString(key, newValue).commit();
		}
	}
	
	/**
	 * Returns the saved string for this key, or the per-key default when nothing is saved. For
	 * example, key 61445 with nothing saved yields "15", which getDisplayValue turns into
	 * conf_renderer_framelimit_value_15.
	 */
	public String getStoredValue() {
		String def = NULL_VALUE;
		if (key == 61446) def = "none";
		if (key == 61443) def = "default";		
		if (key == 61444) def = "performance";
		if (key == 61445) def = "15";
		if (key == 61447) def = "disabled";
		if (key == 61448) def = "0";
		if (key == 61449) def = "disabled";
		if (key == 61450) def = "disabled";
		if (key == 61451) def = "0";
		if (key == 61452) def = "150";
		if (key == 61456) def = "enabled";
		if (key == 61457) def = "switch";
		if (key == 61458) def = "switch";
		
		if (key == 61453) def = "camera";
		// The local storage directory has no default. This branch and keys without a name both end
		// up returning null when nothing is saved.
		if (key == 61454) def = NULL_VALUE;
		if (key == 61455) def = "enabled";
		
		String ret = def;		
		// For keys without a preference name, def is returned without touching prefs.
		String v = getPreferenceKey(key);
		
		if (v != null) {
			ret = prefs.getString(v, def);
		}
		
		return ret;
	}
	
	/**
	 * Returns true when the click counts as handled here and false when the caller should act
	 * itself. Several branches return true without showing anything: resolution without a
	 * resolution list, quality without a service, and the storage items while capturing. The 61459
	 * and 61460 toggles flip their boolean and return false.
	 */
	public boolean showChoiceDialog() {
		if (key == 61446) {
			// The listener gets the tapped row's index, so the order of these labels decides which
			// index each one reports.
			createDialogBuilder(activity).setTitle(
					activity.getString(R.string.conf_filter_title)
			).setNegativeButton(R.string.generic_cancel, null
			).setItems(
					new CharSequence[] {
							activity.getString(R.string.conf_filter_select_none),
							activity.getString(R.string.conf_filter_select_exposure),
							activity.getString(R.string.conf_filter_select_contrast),
							activity.getString(R.string.conf_filter_select_peaking),
							activity.getString(R.string.conf_filter_select_luminance),
							activity.getString(R.string.conf_filter_select_channel),
					},
					new FilterSelectListener(this)
			).show().setCanceledOnTouchOutside(false);
		} else if (key == 61443) {
			PtpServiceConnection facade = activity.getCameraFacade();
			
			// Without a service or high-resolution support nothing is shown, but true is still
			// returned.
			if ((facade != null) && (facade.service != null) && facade.service.hasResolutionList()) {
				// Each button has its own listener, so no index mapping is involved, unlike the
				// list dialogs.
				createDialogBuilder(activity).setTitle(
						activity.getString(R.string.conf_liveview_resolution_title)
				).setMessage(Html.fromHtml(activity.getString(R.string.conf_liveview_resolution_description))
				).setNegativeButton(
						R.string.conf_liveview_resolution_value_high,						
						new HighResolutionListener(this)
				).setNeutralButton(
						R.string.conf_liveview_resolution_value_medium,						
						new MediumResolutionListener(this)
				).setPositiveButton(
						R.string.conf_liveview_resolution_value_low,						
						new LowResolutionListener(this)
				).show().setCanceledOnTouchOutside(false);
			}
			
		} else if (key == 61441 || (key == 61442)) {
			// Same property lookup as getDisplayValue, but here every entry of blobOptions is
			// listed instead of only the current value.
			Settings settings = null;
			// image quality (61441) can also be changed while capturing
			if (this.key == 61441 || !activity.isCapturing()) {
				PtpServiceConnection facade = activity.getCameraFacade();
					
				if ((facade != null) && (facade.service != null)) {
					if (this.key == 61441) {
						settings = facade.service.readValue(53536L);
					} else {
						if (settings == null) {
							settings = facade.service.readValue(53709L);
						}
						if (settings == null) {
							settings = facade.service.readValue(53708L);
						}
						if (settings == null) {
							settings = facade.service.readValue(53694L);
						}
					}
					// Item order matches settings.blobOptions, so the index the listener receives
					// selects the same payload.
					if ((settings != null) && (settings.blobOptions.length > 0)) {
						String items[] = new String[settings.blobOptions.length];
						for (int i = 0; i < items.length; i++) {
							if (this.key == 61441) {
								items[i] = (new QualityList(settings.blobOptions[i].data)).toString();
							} else {
								items[i] = (new ClipInfo(settings.blobOptions[i].data)).toString();
							}
						}
						createDialogBuilder(activity).setTitle(
								(this.key == 61441) ? activity.getString(R.string.conf_image_quality_title) : activity.getString(R.string.conf_video_quality_title)
						).setNegativeButton(
								R.string.generic_cancel, null
						).setItems(items,
								(this.key == 61441) ? 
										(new ImageQualitySelectListener(this, facade, settings)) :
										(new VideoQualitySelectListener(this, facade, settings))
						).show().setCanceledOnTouchOutside(false);
					}
				}
			}
		} else if (key == 61444) {
			createDialogBuilder(activity).setTitle(
					activity.getString(R.string.conf_renderer_quality_title)
			).setMessage(Html.fromHtml(activity.getString(R.string.conf_renderer_quality_description))
			).setNegativeButton(
					R.string.conf_renderer_quality_value_performance,
					new PerformanceClickListener(this)
			).setPositiveButton(
					R.string.conf_renderer_quality_value_quality,
					new QualityClickListener(this)
			).show().setCanceledOnTouchOutside(false);
		} else if (key == 61445) {
			// Three buttons with one listener each; the stored default "15" matches the negative
			// button's label.
			createDialogBuilder(activity).setTitle(
					activity.getString(R.string.conf_renderer_framelimit_title)
			).setMessage(R.string.conf_renderer_framelimit_description
			).setNegativeButton(
					R.string.conf_renderer_framelimit_value_15,
					new FrameLimit15Listener(this)
			).setNeutralButton(
					R.string.conf_renderer_framelimit_value_24,
					new FrameLimit24Listener(this)
			).setPositiveButton(
					R.string.conf_renderer_framelimit_value_30,
					new FrameLimit30Listener(this)
			).show().setCanceledOnTouchOutside(false);
		} else if (key == 61447) {
			createDialogBuilder(activity).setTitle(
					activity.getString(R.string.conf_mirroring_title)
			).setNegativeButton(
					R.string.generic_cancel, null
			).setItems(
					new CharSequence[] { 
							activity.getString(R.string.conf_mirroring_value_disabled),
							activity.getString(R.string.conf_mirroring_value_x),
							activity.getString(R.string.conf_mirroring_value_y),
							activity.getString(R.string.conf_mirroring_value_x_y)
					},
					new ModeSelectListener(this)
			).show().setCanceledOnTouchOutside(false);
		} else if (key == 61448) {
			// The stored default "0" displays as conf_imagereview_value_0, which is the second row
			// here (index 1), not the first.
			createDialogBuilder(activity).setTitle(
					activity.getString(R.string.conf_imagereview_title)
			).setNegativeButton(
					R.string.generic_cancel, null
			).setItems(
					new CharSequence[] {
							activity.getString(R.string.conf_imagereview_value_disabled),
							activity.getString(R.string.conf_imagereview_value_0),
							activity.getString(R.string.conf_imagereview_value_2),
							activity.getString(R.string.conf_imagereview_value_4),
							activity.getString(R.string.conf_imagereview_value_8),
							activity.getString(R.string.conf_imagereview_value_15),
							activity.getString(R.string.conf_imagereview_value_30)
					},
					new ReviewTimeSelectListener(this)
			).show().setCanceledOnTouchOutside(false);
		} else if (key == 61449) {
			// The stored default "disabled" matches the first row,
			// conf_followshot_timeout_value_disabled.
			createDialogBuilder(activity).setTitle(
					activity.getString(R.string.conf_followshot_timeout_title)
			).setNegativeButton(
					R.string.generic_cancel, null
			).setItems(
					new CharSequence[] {
							activity.getString(R.string.conf_followshot_timeout_value_disabled),
							activity.getString(R.string.conf_followshot_timeout_value_30),
							activity.getString(R.string.conf_followshot_timeout_value_60),
							activity.getString(R.string.conf_followshot_timeout_value_120),
							activity.getString(R.string.conf_followshot_timeout_value_300)
					},
					new TimeoutSelectListener(this)
			).show().setCanceledOnTouchOutside(false);
		} else if (key == 61450) {
			createDialogBuilder(activity).setTitle(
					activity.getString(R.string.conf_silent_shooting_title)
			).setMessage(R.string.conf_silent_shooting_description
			).setNegativeButton(
					R.string.conf_silent_shooting_option_disabled,
					new DisableListener(this)
			).setPositiveButton(
					R.string.conf_silent_shooting_option_enabled,
					new EnableListener(this)
			).show().setCanceledOnTouchOutside(false);			
		} else if (key == 61451) {
			// Nine rows, indexes 0 to 8. The stored default "0" matches the first row,
			// conf_strobe_recharge_value_0.
			createDialogBuilder(activity).setTitle(
					activity.getString(R.string.conf_strobe_recharge_title)
			).setNegativeButton(
					R.string.generic_cancel, null
			).setItems(
					new CharSequence[] {
							activity.getString(R.string.conf_strobe_recharge_value_0),
							activity.getString(R.string.conf_strobe_recharge_value_3),
							activity.getString(R.string.conf_strobe_recharge_value_5),
							activity.getString(R.string.conf_strobe_recharge_value_7),
							activity.getString(R.string.conf_strobe_recharge_value_10),
							activity.getString(R.string.conf_strobe_recharge_value_15),
							activity.getString(R.string.conf_strobe_recharge_value_20),
							activity.getString(R.string.conf_strobe_recharge_value_25),
							activity.getString(R.string.conf_strobe_recharge_value_30)
					},
					new StrobeRechargeSelectListener(this)
			).show().setCanceledOnTouchOutside(false);
		} else if (key == 61452) {
			// The stored default "150" matches conf_focus_pull_value_150, the fourth row (index
			// 3).
			createDialogBuilder(activity).setTitle(
					activity.getString(R.string.conf_focus_pull_title)
			).setNegativeButton(
					R.string.generic_cancel, null
			).setItems(
					new CharSequence[] {
							activity.getString(R.string.conf_focus_pull_value_75),
							activity.getString(R.string.conf_focus_pull_value_100),
							activity.getString(R.string.conf_focus_pull_value_125),
							activity.getString(R.string.conf_focus_pull_value_150),
							activity.getString(R.string.conf_focus_pull_value_175),
							activity.getString(R.string.conf_focus_pull_value_200),
							activity.getString(R.string.conf_focus_pull_value_225),
							activity.getString(R.string.conf_focus_pull_value_250)
					},
					new FocusPullSelectListener(this)
			).show().setCanceledOnTouchOutside(false);
		} else if (key == 61456) {
			// The stored default "enabled" matches the second row (index 1).
			createDialogBuilder(activity).setTitle(
					activity.getString(R.string.conf_startupliveview_title)
			).setNegativeButton(
					R.string.generic_cancel, null
			).setItems(
					new CharSequence[] {
							activity.getString(R.string.conf_startupliveview_value_disabled),
							activity.getString(R.string.conf_startupliveview_value_enabled)
					},
					new ToggleListener(this)
			).show().setCanceledOnTouchOutside(false);			
		} else if (key == 61457) {
			createDialogBuilder(activity).setTitle(
					activity.getString(R.string.conf_contcapbtn_title)
			).setNegativeButton(
					R.string.generic_cancel, null
			).setItems(
					new CharSequence[] {
							activity.getString(R.string.conf_contcapbtn_value_switch),
							activity.getString(R.string.conf_contcapbtn_value_hold),
					},
					new ContinuousCaptureButtonListener(this)
			).show().setCanceledOnTouchOutside(false);			
		} else if (key == 61458) {
			createDialogBuilder(activity).setTitle(
					activity.getString(R.string.conf_bulbcapbtn_title)
			).setNegativeButton(
					R.string.generic_cancel, null
			).setItems(
					new CharSequence[] {
							activity.getString(R.string.conf_bulbcapbtn_value_switch),
							activity.getString(R.string.conf_bulbcapbtn_value_hold),
					},
					new BulbCaptureButtonListener(this)
			).show().setCanceledOnTouchOutside(false);			
		} else if (key == 61453) {
			// Without sound the choice is replaced by an information dialog with only an OK
			// button. With sound but while capturing, nothing is shown and true is still returned.
			if (!activity.isSoundEnabled()) {
				createDialogBuilder(activity).setTitle(
						activity.getString(R.string.conf_storage_location_title)
				).setMessage(activity.getString(R.string.conf_storage_location_unsupported)
				).setNeutralButton(R.string.generic_ok,	null
				).show().setCanceledOnTouchOutside(false);
				
			} else {
				if (!activity.isCapturing()) {
					createDialogBuilder(activity).setTitle(
							activity.getString(R.string.conf_storage_location_title)
					).setNegativeButton(
							R.string.generic_cancel, null
					).setItems(
							new CharSequence[] {
									activity.getString(R.string.conf_storage_location_value_camera),
									activity.getString(R.string.conf_storage_location_value_both),
									activity.getString(R.string.conf_storage_location_value_both_jpeg),
							},
							new StorageSelectListener(this)
					).show().setCanceledOnTouchOutside(false);
				}
			}
		} else if (key == 61454) {
			if (!activity.isCapturing()) {
				PtpServiceConnection facade = activity.getCameraFacade();
				if ((facade != null) && (facade.service != null)) {
					// Labels line up with svl by index, and the same array goes to the listener,
					// so the tapped index picks the matching volume. An empty array gives a dialog
					// with only the Cancel button.
					StorageVolume[] svl = facade.service.getDirectories();
					CharSequence[] csl = new CharSequence[svl.length];
					for (int i = 0; i < svl.length; i++) {
						String l = svl[i].getLabel();
						String cp = null;
						try {
							// As in getDisplayValue, a failed canonicalisation leaves only the
							// label.
							cp = new File(svl[i].getPath()).getCanonicalPath();
						} catch(Exception e) {							
						}
						if (cp != null) {
							l += "\n" + cp;
						}
						csl[i] = l;
					}
					createDialogBuilder(activity).setTitle(
							activity.getString(R.string.conf_storage_location_title)
					).setNegativeButton(
							R.string.generic_cancel, null
					).setItems(
							csl,
							new LocalStorageSelectListener(this, svl) 
					).show().setCanceledOnTouchOutside(false);
				}
			}
		} else if (key == 61455) {
			// Blocked while capturing, matching the "Not currently available" text that
			// getDisplayValue shows for this key.
			if (!activity.isCapturing()) {
				createDialogBuilder(activity).setTitle(
						activity.getString(R.string.conf_storage_gallery_title)
				).setMessage(R.string.conf_storage_gallery_description
				).setNegativeButton(
						R.string.conf_storage_gallery_value_disabled,
						new DisableAndRefreshListener(this)
				).setPositiveButton(
						R.string.conf_storage_gallery_value_enabled,
						new EnableAndRefreshListener(this)
				).show().setCanceledOnTouchOutside(false);
			}
		} else if (key == 61459) {			
			// Toggles at once with no dialog and returns false. SettingItemClickListener then
			// hides the overlays and finds no action for this key.
			boolean nightmode = prefs.getBoolean("NIGHTMODE", false);
			prefs.edit().putBoolean("NIGHTMODE", !nightmode).commit();
			return false;
		} else if (key == 61460) {
			// Same toggle pattern for the "BT601" flag that getDisplayValue reads.
			boolean bt601 = prefs.getBoolean("BT601", false);
			prefs.edit().putBoolean("BT601", !bt601).commit();
			return false;
		
		} else {
			// Returning false lets the click listener run its own action for keys 4097 to 4108 and
			// for literal items.
			return false;
		}
		
		return true;
	}
}
