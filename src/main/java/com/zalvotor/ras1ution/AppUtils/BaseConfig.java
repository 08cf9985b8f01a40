/*
 * Bundles a configuration as public int fields: mode, feedback, rotation, language, six reserved
 * slots, and a remap value for each controller input, from directional keys and face buttons
 * through to gear and clutch inputs.
 */
package com.zalvotor.ras1ution.AppUtils;

public class BaseConfig {
    /**
     * General settings, which callers read and write directly with no range checks.
     */
    public int iMode,  iFeedBackPW, iRotation, iLanguage, iReserved1, iReserved2, iReserved3, iReserved4, iReserved5, iReserved6;
    /**
     * Holds one remap slot per input, though nothing here ties any value to a particular input.
     */
    public int iReMapUp, iReMapDown, iReMapLeft, iReMapRight, iReMapSquare, iReMapX, iReMapCircle, iReMapTriangle, iReMapGas, iReMapL1, iReMapR1, iReMapL2, iReMapR2, iReMapSelect, iReMapStart, iReMapL3, iReMapR3,
            iReMapBreak, iReMapEnter, iReMapRCR, iReMapRCF, iReMapMinus, iReMapPlus, iReMapReserved, iReMapGearPlus, iReMapGearMinus, iReMapClutch;

    /**
     * Every field starts at zero, so a fresh instance is the all-zero configuration.
     */
    public BaseConfig() {
        iMode = 0;
        iFeedBackPW = 0;
        iRotation = 0;
        iLanguage = 0;
        iReserved1 = 0;
        iReserved2 = 0;
        iReserved3 = 0;
        iReserved4 = 0;
        iReserved5 = 0;
        iReserved6 = 0;
        iReMapUp = 0;
        iReMapDown = 0;
        iReMapLeft = 0;
        iReMapRight = 0;
        iReMapSquare = 0;
        iReMapX = 0;
        iReMapCircle = 0;
        iReMapTriangle = 0;
        iReMapGas = 0;
        iReMapL1 = 0;
        iReMapR1 = 0;
        iReMapL2 = 0;
        iReMapR2 = 0;
        iReMapSelect = 0;
        iReMapStart = 0;
        iReMapL3 = 0;
        iReMapR3 = 0;
        iReMapBreak = 0;
        iReMapEnter = 0;
        iReMapRCR = 0;
        iReMapRCF = 0;
        iReMapMinus = 0;
        iReMapPlus = 0;
        iReMapReserved = 0;
        iReMapGearPlus = 0;
        iReMapGearMinus = 0;
        iReMapClutch = 0;
    }
}
