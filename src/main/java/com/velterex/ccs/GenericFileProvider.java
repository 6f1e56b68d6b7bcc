/*
 * Subclass of FileProvider that adds nothing and behaves as its parent.
 */
package com.velterex.ccs;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
