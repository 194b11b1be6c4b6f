/*
 * Resize kinds: none, one of four compass edges, or one of four corners.
 */
package com.zaltevia.minion.model;

public enum ResizeType
{
    NONE, EAST, WEST, NORTH, SOUTH, NE_CORNER, SE_CORNER, NW_CORNER, SW_CORNER
}
