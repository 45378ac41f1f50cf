package com.fenmelia.modelina.gradle;

import javax.inject.Inject;

import org.gradle.api.Action;
import org.gradle.api.NamedDomainObjectContainer;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.Property;

/**
 * The {@code modelina} DSL extension applied to a project.
 *
 * <pre>{@code
 * modelina {
 *     modelinaVersion = '5.10.1'
 *     generations {
 *         petstore {
 *             language = 'java'
 *             inputFile = file('src/main/asyncapi/petstore.yaml')
 *             packageName = 'com.example.petstore'
 *         }
 *     }
 * }
 * }</pre>
 *
 * Each {@link GenerationSpec} produces one generation task; {@code modelinaGenerate} runs them all.
 */
public abstract class ModelinaExtension {

	private final NamedDomainObjectContainer<GenerationSpec> generations;

	@Inject
	public ModelinaExtension(ObjectFactory objects) {
		// Entries are created on first mention in the DSL. Creating them through ObjectFactory
		// gives them generated property implementations and passes the entry name to
		// GenerationSpec's injected constructor.
		this.generations = objects.domainObjectContainer(GenerationSpec.class,
				name -> objects.newInstance(GenerationSpec.class, name));
	}

	/**
	 * Version of {@code @asyncapi/modelina} to install. Defaults to {@value ModelinaPlugin#DEFAULT_MODELINA_VERSION}.
	 */
	public abstract Property<String> getModelinaVersion();

	/**
	 * Optional path to the {@code npm} executable. By default the plugin uses {@code npm} from the system PATH.
	 */
	public abstract Property<String> getNpmExecutable();

	/**
	 * Optional path to the {@code node} executable. By default the plugin uses {@code node} from the system PATH.
	 */
	public abstract Property<String> getNodeExecutable();

	/**
	 * Optional {@code .npmrc} file copied into the working directory before {@code npm install}.
	 */
	public abstract RegularFileProperty getNpmrc();

	/**
	 * The set of generations to run.
	 */
	public NamedDomainObjectContainer<GenerationSpec> getGenerations() {
		return generations;
	}

	/**
	 * Allows the block form generations { ... } in build scripts. The action runs at once on the
	 * same container that getGenerations returns, so entries added here reach the plugin's all()
	 * callback.
	 */
	public void generations(Action<? super NamedDomainObjectContainer<GenerationSpec>> action) {
		action.execute(generations);
	}
}
