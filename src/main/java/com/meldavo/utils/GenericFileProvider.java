/*
 * Subclass of FileProvider that adds nothing, so it behaves as the library's FileProvider.
 */
package com.meldavo.utils;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {

}
