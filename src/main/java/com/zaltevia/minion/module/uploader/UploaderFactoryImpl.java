/*
 * Implements UploaderFactory by forwarding the collection settings and path unchanged to a
 * UploaderFactory that Guice injects into the private field.
 */
package com.zaltevia.minion.module.uploader;

import com.google.inject.Inject;
import com.zaltevia.minion.model.DataCollection;

import java.nio.file.Path;

public class UploaderFactoryImpl implements UploaderFactory {

	@Inject
	private UploaderFactory uploaderFactory;

	@Override
	public Uploader create(DataCollection dataCollection, Path path) {
		return uploaderFactory.create(dataCollection, path);
	}

}
