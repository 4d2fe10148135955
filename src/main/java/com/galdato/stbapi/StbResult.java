/*
 * Carries an action code and two URL strings. The nested enum maps each named action to the
 * integer code that the action field stores. The no-argument constructor sets code 0 and leaves
 * both URLs null.
 */
package com.galdato.stbapi;

public class StbResult
{
    public int action;
    public String url1;
    public String url2;

    public enum Action
    {
        STBAPI_ACTION_BROWSER_RESTART(0),
        STBAPI_ACTION_RUN_NATIVE_UI(1),
        STBAPI_ACTION_START_FIRMWARE_UPGRADE(2),
        STBAPI_ACTION_DO_POWER_OFF(3),
        STBAPI_ACTION_DO_STANDBY(4),

        STBAPI_ACTION_BROWSER_CLOSE(1000),
        STBAPI_ACTION_DO_REBOOT(9000);

        private int code;

        Action(int code ){ this.code = code; }

        public int getCode() { return code; }
    }


    public StbResult()
    {
        action = Action.STBAPI_ACTION_BROWSER_RESTART.getCode();
        url1 = null;
        url2 = null;
    }

    public StbResult(Action action, String url1, String url2)
    {
        this.action = action.getCode();
        this.url1 = url1;
        this.url2 = url2;
    }
}
