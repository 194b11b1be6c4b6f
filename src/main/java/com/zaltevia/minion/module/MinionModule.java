/*
 * Guice module that wires the application's services: assisted-inject factories for LogTailer and
 * Uploader, a fixed LogTailerListener implementation, a provider-built DriveDetector and the
 * MinionController.
 */
package com.zaltevia.minion.module;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.zaltevia.minion.controller.MinionController;
import com.zaltevia.minion.module.drivedetect.DriveDetector;
import com.zaltevia.minion.module.drivedetect.DriveDetectorProvider;
import com.zaltevia.minion.module.logtailer.HSTLogTailerListener;
import com.zaltevia.minion.module.logtailer.LogTailer;
import com.zaltevia.minion.module.logtailer.LogTailerFactory;
import com.zaltevia.minion.module.logtailer.LogTailerImpl;
import com.zaltevia.minion.module.logtailer.LogTailerListener;
import com.zaltevia.minion.module.uploader.Uploader;
import com.zaltevia.minion.module.uploader.UploaderFactory;
import com.zaltevia.minion.module.uploader.UploaderImpl;

public class MinionModule extends AbstractModule {

	@Override
	protected void configure() {
		// FactoryModuleBuilder generates the LogTailerFactory implementation; each factory call
		// builds a LogTailerImpl, filling assisted parameters from the call arguments and
		// injecting the rest.
		install(new FactoryModuleBuilder()
				.implement(LogTailer.class, LogTailerImpl.class)
				.build(LogTailerFactory.class));
		
		bind(LogTailerListener.class).to(HSTLogTailerListener.class);

		install(new FactoryModuleBuilder()
				.implement(Uploader.class, UploaderImpl.class)
				.build(UploaderFactory.class));
		
		// Each DriveDetector is obtained from DriveDetectorProvider, so construction logic lives
		// in that provider, not in a constructor.
		bind(DriveDetector.class).toProvider(DriveDetectorProvider.class);
		// Registers MinionController explicitly so Guice checks its dependencies when the injector
		// is created.
		bind(MinionController.class);
	}
	
}
