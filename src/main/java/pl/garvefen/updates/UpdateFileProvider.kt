/*
 * Subclasses the androidx FileProvider without overrides, so it inherits all content URI handling.
 */
package pl.garvefen.updates

import androidx.core.content.FileProvider

class UpdateFileProvider : FileProvider()
