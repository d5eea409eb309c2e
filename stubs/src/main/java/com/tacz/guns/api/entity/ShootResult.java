// Stand-in for TaCZ's com.tacz.guns.api.entity.ShootResult: the outcome of a shot.
package com.tacz.guns.api.entity;

public enum ShootResult {
    SUCCESS,
    UNKNOWN_FAIL
}
