/*
 * Common serializable base for the DTOs. It fixes the serial version at 1 and holds the string
 * values "1" and "0" used as on and off flags.
 */
package jp.ne.wi2.psa.service.facade.dto.base;

import java.io.Serializable;

public abstract class BaseDto implements Serializable {

    /** シリアルバージョンUID */
    private static final long serialVersionUID = 1L;

    /** フラグON */
    public static final String FLAG_ON = "1";

    /** フラグOFF */
    public static final String FLAG_OFF = "0";
}
