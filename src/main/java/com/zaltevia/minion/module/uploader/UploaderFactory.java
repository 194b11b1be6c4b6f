/*
 * Assisted-inject factory. The names "dataCollection" and "path" bind each argument to the
 * matching constructor parameter of UploaderImpl.
 */
package com.zaltevia.minion.module.uploader;

import com.google.inject.assistedinject.Assisted;
import com.zaltevia.minion.model.DataCollection;

import java.nio.file.Path;

public interface UploaderFactory {

	public Uploader create(@Assisted("dataCollection") DataCollection dataCollection, @Assisted("path") Path path);
}
