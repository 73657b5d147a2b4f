// Stand-in for the Elo terminal SDK: terminal platforms.
package com.elo.device.enums;

public enum EloPlatform {
	PAYPOINT_2
}
