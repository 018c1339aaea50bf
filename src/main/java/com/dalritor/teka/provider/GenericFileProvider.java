/*
 * Subclasses FileProvider without changes, inheriting all its content URI behavior.
 */
package com.dalritor.teka.provider;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
