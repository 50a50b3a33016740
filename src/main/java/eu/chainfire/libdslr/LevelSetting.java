/*
 * Ten level constants: OFF, ON, HIGH, MEDIUM, LOW, LCD and four LCD-prefixed forms.
 */
package eu.chainfire.libdslr;

public enum LevelSetting {
	OFF,
	ON,
	HIGH,
	MEDIUM,
	LOW,
	LCD,
	LCD_ON,
	LCD_HIGH,
	LCD_MEDIUM,
	LCD_LOW
}
