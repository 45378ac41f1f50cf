package com.fenmelia.modelina.gradle;

import javax.inject.Inject;

import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.provider.MapProperty;
import org.gradle.api.provider.Property;

/**
 * One entry inside the {@code modelina { generations { ... } } } container. The entry name is used to name the
 * generation task (e.g. {@code modelinaGeneratePetstore}).
 */
public abstract class GenerationSpec {

	/**
	 * Fixed at creation. The plugin derives the task name, the default output directory and the
	 * working directory from it, so those default paths differ per entry.
	 */
	private final String name;

	@Inject
	public GenerationSpec(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Modelina language name.
	 */
	public abstract Property<String> getLanguage();

	/**
	 * The AsyncAPI document.
	 */
	public abstract RegularFileProperty getInputFile();

	/**
	 * Directory where generated models are written. Defaults to
	 * {@code <build directory>/generated/modelina/<generation-name>}.
	 */
	public abstract DirectoryProperty getOutputDir();

	/**
	 * Modelina preset ids, passed through verbatim to the generator driver.
	 */
	public abstract ListProperty<Object> getPresets();

	/**
	 * Generator options passed to the generator driver.
	 */
	public abstract MapProperty<String, Object> getOptions();

	/**
	 * Complete options bag passed to the generator driver; the package name and namespace are added to it when set.
	 */
	public abstract MapProperty<String, Object> getCompleteOptions();

	/**
	 * Java package name.
	 */
	public abstract Property<String> getPackageName();

	/**
	 * C# namespace.
	 */
	public abstract Property<String> getNamespace();

	/**
	 * Optional transform script handed to the generator driver.
	 */
	public abstract RegularFileProperty getTransformScript();

	/**
	 * Environment values for the transform script.
	 */
	public abstract MapProperty<String, Object> getTransformEnv();
}
