/*
 * A single action name constant whose string equals its field name.
 */
package com.dalraria.param;

public interface LocalFilterActionName {
    String ForceUpgradePopAction = "ForceUpgradePopAction";
}
