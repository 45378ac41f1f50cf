/*
 * Runs the generation task's action directly, without Gradle's scheduler, against one project and
 * one "pets" generation built in applyPlugin and shared by every test. Before each test, baseline
 * puts the spec back to Java from pets.yaml under com.example.pets, with no presets, options or
 * transform script, and deletes the output directory so the files each test reads come from that
 * test's run. Settings on the extension itself (npmrc, npm executable, Modelina version) are not
 * reset by baseline, which is why the test that changes them carries the highest order.
 */
package com.fenmelia.modelina.gradle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the generation task's own action with real npm and node. All tests share one project, so Modelina is
 * installed once; the install rule test changes the version and runs last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ModelinaGenerateTaskTest {

	/**
	 * A small AsyncAPI document with one Pet schema: a string name and an array of string tags,
	 * whose list type lets the options test check collectionType; the final empty element ends the
	 * file with a newline.
	 */
	private static final String DOCUMENT = String.join("\n", "asyncapi: 2.6.0", "info: {title: Pets, version: 1.0.0}",
			"channels:", "  pets:", "    subscribe:", "      message:", "        payload:",
			"          $ref: '#/components/schemas/Pet'", "components:", "  schemas:", "    Pet:", "      type: object",
			"      properties:", "        name: {type: string}", "        tags: {type: array, items: {type: string}}", "");

	/**
	 * Static, so JUnit creates one directory before applyPlugin and all tests share it.
	 */
	@TempDir
	static Path dir;

	static Project project;

	static ModelinaExtension modelina;

	static GenerationSpec spec;

	static ModelinaGenerateTask task;

	@BeforeAll
	static void applyPlugin() throws IOException {
		Files.writeString(dir.resolve("pets.yaml"), DOCUMENT);
		project = ProjectBuilder.builder().withProjectDir(dir.toFile()).build();
		project.getPluginManager().apply("com.fenmelia.modelina");
		modelina = project.getExtensions().getByType(ModelinaExtension.class);
		spec = modelina.getGenerations().create("pets");
		// Creating the "pets" entry above is what registers this task, so the lookup has to come
		// after it.
		task = (ModelinaGenerateTask) project.getTasks().getByName("modelinaGeneratePets");
	}

	@BeforeEach
	void baseline() {
		spec.getLanguage().set("java");
		spec.getInputFile().set(project.file("pets.yaml"));
		spec.getPackageName().set("com.example.pets");
		spec.getPresets().empty();
		spec.getOptions().empty();
		spec.getCompleteOptions().empty();
		spec.getTransformScript().set((File) null);
		// Without this delete, a test could pass on a Pet.java left by an earlier test.
		project.delete(task.getOutputDir());
	}

	@Test
	@Order(1)
	void generatesModelsForTheLanguage() throws IOException {
		task.generate();
		// The default output location is build/generated/modelina/ followed by the generation
		// name.
		Path pet = dir.resolve("build/generated/modelina/pets/Pet.java");
		assertTrue(Files.readString(pet).startsWith("package com.example.pets;"));

		spec.getLanguage().set("cobol");
		assertThrows(GradleException.class, task::generate);
	}

	@Test
	@Order(2)
	void presetsAndOptionsReachModelina() throws IOException {
		// Clears the package name so that the packageName given in completeOptions is the one that
		// appears in the output.
		spec.getPackageName().set((String) null);
		spec.getCompleteOptions().put("packageName", "com.example.bag");
		spec.getOptions().put("collectionType", "List");
		// A preset entry can be a map holding the preset name and its options; equal and hashCode
		// turned off is checked below by the missing equals( method.
		spec.getPresets().add(Map.of("preset", "JAVA_COMMON_PRESET",
				"options", Map.of("equal", false, "hashCode", false, "classToString", true)));
		task.generate();
		String pet = Files.readString(task.getOutputDir().file("Pet.java").get().getAsFile().toPath());
		assertTrue(pet.startsWith("package com.example.bag;"), pet);
		assertTrue(pet.contains("List<String> tags"), pet);
		assertTrue(pet.contains("toString()"), pet);
		assertFalse(pet.contains("equals("), pet);

		// A preset can also be given as a bare name; an unknown one must make generation fail.
		spec.getPresets().set(List.of("NO_SUCH_PRESET"));
		assertThrows(GradleException.class, task::generate);
	}

	@Test
	@Order(3)
	void transformScriptChangesTheDocument() throws IOException {
		// The script default-exports a function of the document and the transform environment and
		// returns a changed copy; env.field resolves to "nickname" from transformEnv.
		Path script = Files.writeString(dir.resolve("transform.mjs"),
				"export default (doc, env) => {\n" + "  const copy = structuredClone(doc);\n"
						+ "  copy.components.schemas.Pet.properties[env.field] = { type: 'string' };\n"
						+ "  return copy;\n" + "};\n");
		spec.getTransformScript().set(script.toFile());
		spec.getTransformEnv().put("field", "nickname");
		task.generate();
		assertTrue(Files.readString(task.getOutputDir().file("Pet.java").get().getAsFile().toPath())
				.contains("String nickname"));
	}

	@Test
	@Order(4)
	void installsOnlyWhenTheVersionChanges() throws IOException {
		Path npmrc = dir.resolve(".npmrc");
		Path copy = dir.resolve("build/modelina/pets/.npmrc");
		// The .npmrc is copied into build/modelina/pets on every run, even when nothing is
		// installed, as the two checks of its contents show.
		modelina.getNpmrc().set(npmrc.toFile());
		// A missing npm proves that the second run with the same version does not install.
		modelina.getNpmExecutable().set(dir.resolve("missing-npm").toString());
		Files.writeString(npmrc, "# first\n");
		task.generate();
		assertEquals("# first\n", Files.readString(copy));
		Files.writeString(npmrc, "# second\n");
		// Both runs succeed with an npm path that does not exist, so neither one ran npm install.
		task.generate();
		assertEquals("# second\n", Files.readString(copy));

		// A new version forces an install, which now has to go through the missing npm and fails
		// with the setup hint.
		modelina.getModelinaVersion().set("5.10.0");
		GradleException failure = assertThrows(GradleException.class, task::generate);
		assertTrue(failure.getMessage().contains("'npm install' failed. Make sure Node.js and npm are installed"),
				failure.getMessage());
	}
}
