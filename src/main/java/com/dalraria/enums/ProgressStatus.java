/*
 * Three loading states with no attached values; they differ only by name and ordinal.
 */
package com.dalraria.enums;

public enum ProgressStatus {

    Loading,
    LoadSuccess,
    LoadFailure

}
