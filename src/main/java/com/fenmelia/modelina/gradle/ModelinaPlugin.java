package com.fenmelia.modelina.gradle;

import java.util.Locale;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.tasks.TaskProvider;

/**
 * Gradle plugin entry point. Creates the {@code modelina} extension and, for every entry in
 * {@code modelina.generations}, a {@link ModelinaGenerateTask} named
 * {@code modelinaGenerate<Name>}. A {@code modelinaGenerate} lifecycle task runs them all.
 */
public class ModelinaPlugin implements Plugin<Project> {

	/**
	 * Default Modelina version installed when none is configured explicitly.
	 */
	public static final String DEFAULT_MODELINA_VERSION = "5.10.1";

	public static final String EXTENSION_NAME = "modelina";

	public static final String AGGREGATE_TASK_NAME = "modelinaGenerate";

	public static final String TASK_GROUP = "modelina";

	@Override
	public void apply(Project project) {
		ModelinaExtension extension = project.getExtensions().create(EXTENSION_NAME, ModelinaExtension.class);
		// This is a convention, so a version set in the build script wins. Tasks read it lazily
		// through their modelinaVersion property, which is set from this one below.
		extension.getModelinaVersion().convention(DEFAULT_MODELINA_VERSION);

		TaskProvider<Task> aggregate = project.getTasks().register(AGGREGATE_TASK_NAME, task -> {
			task.setGroup(TASK_GROUP);
			task.setDescription("Generates all configured Modelina models");
		});

		// all() also fires for generations added after the plugin is applied, so a block declared
		// later in the script still gets a task.
		extension.getGenerations().all(spec -> {
			// For example, the entry petstore becomes modelinaGeneratePetstore.
			String taskName = AGGREGATE_TASK_NAME + capitalize(spec.getName());
			TaskProvider<ModelinaGenerateTask> generationTask =
					project.getTasks().register(taskName, ModelinaGenerateTask.class, task -> {
						task.setGroup(TASK_GROUP);
						task.setDescription("Generates Modelina models for generation '" + spec.getName() + "'");

						task.getLanguage().set(spec.getLanguage());
						task.getInputFile().set(spec.getInputFile());
						// The default is attached to the spec's own property and resolved lazily
						// from the build directory, e.g. build/generated/modelina/petstore.
						task.getOutputDir().set(spec.getOutputDir().convention(
								project.getLayout().getBuildDirectory().dir("generated/modelina/" + spec.getName())));
						task.getPresets().set(spec.getPresets());
						task.getOptions().set(spec.getOptions());
						task.getCompleteOptions().set(spec.getCompleteOptions());
						task.getPackageName().set(spec.getPackageName());
						task.getNamespace().set(spec.getNamespace());
						task.getTransformScript().set(spec.getTransformScript());
						task.getTransformEnv().set(spec.getTransformEnv());

						task.getModelinaVersion().set(extension.getModelinaVersion());
						task.getNpmExecutable().set(extension.getNpmExecutable());
						task.getNodeExecutable().set(extension.getNodeExecutable());
						task.getNpmrc().set(extension.getNpmrc());

						// Each generation gets its own working directory, e.g.
						// build/modelina/petstore, so its node_modules and install marker are not
						// shared.
						task.getWorkingDir().set(
								project.getLayout().getBuildDirectory().dir("modelina/" + spec.getName()));
					});

			// Depending on the provider keeps the generation task lazily registered until the
			// aggregate task is actually needed.
			aggregate.configure(task -> task.dependsOn(generationTask));
		});
	}

	private static String capitalize(String s) {
		if (s == null || s.isEmpty()) {
			return s;
		}
		// Locale.ROOT keeps the upper-casing independent of the build machine's default locale.
		return s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
	}
}
