package com.altevel.utils.web;

/** Found by CodeViewer in the test application. */
@Action(url = "/LibraryAction")
public class LibraryAction {
}
