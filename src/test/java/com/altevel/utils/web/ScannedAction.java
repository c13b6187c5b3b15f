package com.altevel.utils.web;

/** Found by CodeViewer in the test application. */
@Action(url = "/ScannedAction")
public class ScannedAction {
}
