/*
 * Applies the plugin to a fresh project and checks, without running any task, how each generation
 * entry is mapped to its own task. The "petstore" entry checks that each spec value reaches the
 * task, along with the group and the defaults for namespace, Modelina version, output directory
 * and working directory. The "orders" entry is created after the aggregate task has been looked up
 * and only overrides its output directory. The npm executable set on the extension appears on a
 * generation task, and the aggregate depends on both generation tasks.
 */
package com.fenmelia.modelina.gradle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelinaPluginTest {

	@Test
	void applyingThePluginRegistersATaskPerGeneration(@TempDir Path dir) {
		Project project = ProjectBuilder.builder().withProjectDir(dir.toFile()).build();
		project.getPluginManager().apply("com.fenmelia.modelina");
		ModelinaExtension modelina = project.getExtensions().getByType(ModelinaExtension.class);
		// Set once on the extension, it is checked on the orders task, which never sets it.
		modelina.getNpmExecutable().set("/opt/npm");
		modelina.generations(generations -> generations.create("petstore", spec -> {
			spec.getLanguage().set("java");
			spec.getInputFile().set(project.file("petstore.yaml"));
			spec.getPackageName().set("com.example.petstore");
			spec.getPresets().add("JAVA_COMMON_PRESET");
			spec.getCompleteOptions().put("indentation", 2);
		}));
		// Realizing the aggregate first shows that an entry declared later still joins it.
		Task aggregate = project.getTasks().getByName("modelinaGenerate");
		// Only the output directory is overridden; the working directory below still takes the
		// default build/modelina/orders.
		modelina.getGenerations().create("orders", spec -> spec.getOutputDir().set(project.file("models")));

		ModelinaGenerateTask petstore = (ModelinaGenerateTask) project.getTasks().getByName("modelinaGeneratePetstore");
		ModelinaGenerateTask orders = (ModelinaGenerateTask) project.getTasks().getByName("modelinaGenerateOrders");
		assertEquals("modelina", petstore.getGroup());
		assertEquals("java", petstore.getLanguage().get());
		assertEquals(project.file("petstore.yaml"), petstore.getInputFile().get().getAsFile());
		assertEquals("com.example.petstore", petstore.getPackageName().get());
		assertEquals(List.of("JAVA_COMMON_PRESET"), petstore.getPresets().get());
		assertEquals(Map.of("indentation", 2), petstore.getCompleteOptions().get());
		// Not set on the spec, so it stays absent on the task instead of getting a default.
		assertFalse(petstore.getNamespace().isPresent());
		// No version was set, so this is the plugin's default.
		assertEquals("5.10.1", petstore.getModelinaVersion().get());
		assertEquals("/opt/npm", orders.getNpmExecutable().get());
		File build = project.getLayout().getBuildDirectory().get().getAsFile();
		assertEquals(new File(build, "generated/modelina/petstore"), petstore.getOutputDir().get().getAsFile());
		assertEquals(new File(build, "modelina/petstore"), petstore.getWorkingDir().get().getAsFile());
		assertEquals(project.file("models"), orders.getOutputDir().get().getAsFile());
		assertEquals(new File(build, "modelina/orders"), orders.getWorkingDir().get().getAsFile());
		// The aggregate is expected to depend on both generation tasks.
		Set<? extends Task> dependencies = aggregate.getTaskDependencies().getDependencies(aggregate);
		assertTrue(dependencies.contains(petstore) && dependencies.contains(orders), dependencies.toString());
	}
}
