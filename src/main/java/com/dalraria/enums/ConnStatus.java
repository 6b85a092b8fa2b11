/*
 * Connection states, each carrying a lowercase string name, with a two-way mapping to hexadecimal
 * integer codes.
 */
package com.dalraria.enums;

public enum ConnStatus {
    DISCONNECTION("disconnection"),
    CONNECTION("connection"),
    CONNECTING("connecting"),
    DISCONNECTING("disconnecting");

    public String value;

    ConnStatus(String value) {
        this.value = value;
    }

    /**
     * Only 0x1120, 0x1121 and 0x1122 map to their own states; any other input, including 0x1119,
     * falls back to DISCONNECTION.
     */
    public static ConnStatus fromInt(int i) {
        if (i == 0x1120) {
            return CONNECTION;
        } else if(i == 0x1121){
            return CONNECTING;
        }else if(i == 0x1122){
            return DISCONNECTING;
        }else {
            return DISCONNECTION;
        }
    }

    public int getInt(){
        // DISCONNECTION yields 0x1119, so passing getInt's result to fromInt gives back the same
        // state for all four constants.
        return this.equals(CONNECTION) ? 0x1120 : this.equals(CONNECTING) ? 0x1121 : this.equals(DISCONNECTING) ? 0x1122 : 0x1119;
    }

}
