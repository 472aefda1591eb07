/* Stand-in for Create's TrackMaterial. */
package com.simibubi.create.content.trains.track;

public enum TrackMaterial { ANDESITE }
