/*
 * Runs Modelina for one generation by turning the task's lazily resolved properties into two
 * external processes in a per-generation working directory. The task action creates the working
 * and output directories, writes a package.json and runs npm install only when the recorded
 * version differs, copies the bundled driver script out of the classpath, writes a JSON config,
 * and runs node on that config. The order matters: node resolves the driver by its relative name
 * and loads modules from the working directory, so both must already be there. Any IOException is
 * wrapped in an UncheckedIOException, and a failed process ends as a GradleException from execute.
 */
package com.fenmelia.modelina.gradle;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.provider.MapProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.OutputDirectory;
import org.gradle.api.tasks.PathSensitive;
import org.gradle.api.tasks.PathSensitivity;
import org.gradle.api.tasks.TaskAction;
import org.gradle.process.ExecOperations;

/**
 * Runs Modelina code generation for a single AsyncAPI document.
 *
 * <p>
 * Every configuration value is a {@link Property} / collection, so tasks can be configured lazily and the generation
 * inputs (AsyncAPI file, options, transform script) participate in up-to-date checking. Generation is executed
 * out-of-process through {@link ExecOperations}, running a small bundled Node driver ({@code generate.mjs}).
 * </p>
 *
 * <p>
 * The {@code @asyncapi/modelina} npm dependency is installed into the task's working directory on first run and
 * reinstalled whenever the configured version changes.
 * </p>
 */
public abstract class ModelinaGenerateTask extends DefaultTask {

	/**
	 * Absolute classpath path, so the lookup does not depend on this class's package; the script
	 * is copied out on every run.
	 */
	private static final String DRIVER_RESOURCE = "/com/fenmelia/modelina/gradle/generate.mjs";

	private static final String DRIVER_FILE = "generate.mjs";

	private static final String CONFIG_FILE = "modelina-config.json";

	/**
	 * Holds the plain version string of the last successful install.
	 */
	private static final String INSTALL_MARKER = ".modelina-install";

	/**
	 * Launches both npm and node, so every process runs through this one service.
	 */
	private final ExecOperations exec;

	@Inject
	public ModelinaGenerateTask(ExecOperations exec) {
		this.exec = exec;
	}

	/* Inputs --------------------------------------------------------------- */

	@Input
	public abstract Property<String> getLanguage();

	/**
	 * RELATIVE sensitivity means only the file's content and its path relative to the project
	 * count for up-to-date checks, so moving the whole checkout does not force a rerun.
	 */
	@InputFile
	@PathSensitive(PathSensitivity.RELATIVE)
	public abstract RegularFileProperty getInputFile();

	@Input
	public abstract ListProperty<Object> getPresets();

	@Input
	public abstract MapProperty<String, Object> getOptions();

	/**
	 * Holds the values as configured; packageName and namespace are merged in only when
	 * writeConfig runs.
	 */
	@Input
	public abstract MapProperty<String, Object> getCompleteOptions();

	@Input
	@Optional
	public abstract Property<String> getPackageName();

	@Input
	@Optional
	public abstract Property<String> getNamespace();

	@InputFile
	@Optional
	@PathSensitive(PathSensitivity.RELATIVE)
	public abstract RegularFileProperty getTransformScript();

	@Input
	public abstract MapProperty<String, Object> getTransformEnv();

	/**
	 * Because the version is an input, changing it reruns the task, and ensureDependencies then
	 * sees a marker mismatch and reinstalls.
	 */
	@Input
	public abstract Property<String> getModelinaVersion();

	@Input
	@Optional
	public abstract Property<String> getNpmExecutable();

	@Input
	@Optional
	public abstract Property<String> getNodeExecutable();

	@InputFile
	@Optional
	@PathSensitive(PathSensitivity.RELATIVE)
	public abstract RegularFileProperty getNpmrc();

	/* Outputs -------------------------------------------------------------- */

	@OutputDirectory
	public abstract DirectoryProperty getOutputDir();

	/**
	 * Internal working directory that holds the config, the generator driver script and the resolved
	 * {@code @asyncapi/modelina} dependency.
	 */
	@Internal
	public abstract DirectoryProperty getWorkingDir();

	/* Action --------------------------------------------------------------- */

	@TaskAction
	public void generate() {
		// Both directories must be set, since get() fails on an absent value.
		Path work = getWorkingDir().get().getAsFile().toPath();
		Path output = getOutputDir().get().getAsFile().toPath();
		try {
			Files.createDirectories(work);
			Files.createDirectories(output);

			// The dependencies come first so a failed install stops the run before any driver or
			// config is written.
			String version = getModelinaVersion().get();
			ensureDependencies(work, version);
			copyDriver(work);
			Path configFile = writeConfig(work, output);
			runNode(work, configFile);
		}
		catch (IOException e) {
			throw new UncheckedIOException("Modelina generation failed", e);
		}
	}

	private void ensureDependencies(Path work, String version) throws IOException {
		// package.json is rewritten on every run; for version 5.10.1 it pins "@asyncapi/modelina":
		// "5.10.1" next to js-yaml.
		String packageJson = "{\n" + "  \"name\": \"modelina-gradle-runner\",\n" + "  \"private\": true,\n"
				+ "  \"version\": \"1.0.0\",\n" + "  \"dependencies\": {\n" + "    \"@asyncapi/modelina\": \""
				+ version + "\",\n" + "    \"js-yaml\": \"^4.1.0\"\n" + "  }\n" + "}\n";
		Path packageJsonPath = work.resolve("package.json");
		Files.write(packageJsonPath, packageJson.getBytes(StandardCharsets.UTF_8));

		// Copied before the install so npm picks up the registry settings from the working
		// directory.
		if (getNpmrc().isPresent()) {
			Files.copy(getNpmrc().get().getAsFile().toPath(), work.resolve(".npmrc"),
					StandardCopyOption.REPLACE_EXISTING);
		}

		// The marker records the installed version so npm install is skipped when nothing changed
		Path marker = work.resolve(INSTALL_MARKER);
		Path installed = work.resolve("node_modules").resolve("@asyncapi").resolve("modelina");
		// Both checks are needed: with marker "5.10.1\n" (trimmed to "5.10.1") but node_modules
		// deleted, the directory test fails and npm runs again.
		boolean upToDate = Files.isDirectory(installed) && Files.exists(marker)
				&& version.equals(new String(Files.readAllBytes(marker), StandardCharsets.UTF_8).trim());
		if (upToDate) {
			getLogger().info("Modelina {} already installed in {}", version, work);
			return;
		}

		getLogger().lifecycle("Installing @asyncapi/modelina@{} (this may take a moment)...", version);
		List<String> cmd = new ArrayList<>();
		cmd.add(resolveNpm());
		cmd.add("install");
		cmd.add("--no-audit");
		cmd.add("--no-fund");
		cmd.add("--loglevel=error");
		execute(work, cmd, "npm install");

		// Reached only if execute did not throw, so a failed install leaves the old marker and is
		// retried on the next run.
		Files.write(marker, version.getBytes(StandardCharsets.UTF_8));
	}

	private void copyDriver(Path work) throws IOException {
		// getResourceAsStream yields null when the resource is missing from the plugin jar, hence
		// the explicit check.
		try (InputStream in = ModelinaGenerateTask.class.getResourceAsStream(DRIVER_RESOURCE)) {
			if (in == null) {
				throw new GradleException("Bundled Modelina driver script not found on classpath: " + DRIVER_RESOURCE);
			}
			Files.write(work.resolve(DRIVER_FILE), in.readAllBytes());
		}
	}

	private Path writeConfig(Path work, Path output) throws IOException {
		// Copied into a new map so the puts below never touch the property's value; a set
		// packageName or namespace replaces any same-named key.
		Map<String, Object> completeOptions = new LinkedHashMap<>(getCompleteOptions().getOrElse(Collections.emptyMap()));
		if (getPackageName().isPresent()) {
			completeOptions.put("packageName", getPackageName().get());
		}
		if (getNamespace().isPresent()) {
			completeOptions.put("namespace", getNamespace().get());
		}

		Map<String, Object> config = new LinkedHashMap<>();
		// Lowercased with the root locale so that, for example, "Java" always becomes "java"
		// whatever the JVM's default locale.
		config.put("language", getLanguage().get().toLowerCase(Locale.ROOT));
		// Absolute paths are needed because node runs with the working directory, not the project,
		// as its current directory.
		config.put("inputFile", getInputFile().get().getAsFile().getAbsolutePath());
		config.put("outputDir", output.toAbsolutePath().toString());
		config.put("presets", new ArrayList<>(getPresets().getOrElse(Collections.emptyList())));
		config.put("options", new LinkedHashMap<>(getOptions().getOrElse(Collections.emptyMap())));
		config.put("completeOptions", completeOptions);
		// transformEnv is only written alongside a transform script, so an env configured without
		// a script never reaches the driver.
		if (getTransformScript().isPresent()) {
			config.put("transformScript", getTransformScript().get().getAsFile().getAbsolutePath());
			config.put("transformEnv", new LinkedHashMap<>(getTransformEnv().getOrElse(Collections.emptyMap())));
		}

		Path configFile = work.resolve(CONFIG_FILE);
		Files.write(configFile, Json.write(config).getBytes(StandardCharsets.UTF_8));
		return configFile;
	}

	private void runNode(Path work, Path configFile) {
		getLogger().lifecycle("Generating {} models with Modelina...", getLanguage().get());
		List<String> cmd = new ArrayList<>();
		cmd.add(resolveNode());
		cmd.add(DRIVER_FILE);
		// The driver is named relative to the working directory, which execute sets below; the
		// config path is absolute.
		cmd.add(configFile.toAbsolutePath().toString());
		execute(work, cmd, "node " + DRIVER_FILE);
	}

	private void execute(Path work, List<String> cmd, String label) {
		try {
			// assertNormalExitValue throws on a non-zero exit, so both a command that cannot start
			// and one that exits with an error land in the catch with the step's label.
			exec.exec(spec -> {
				spec.commandLine(cmd);
				spec.setWorkingDir(work.toFile());
			}).assertNormalExitValue();
		}
		catch (RuntimeException e) {
			throw new GradleException("Modelina: '" + label + "' failed. Make sure Node.js and npm are "
					+ "installed and on the PATH (or set nodeExecutable / npmExecutable). Cause: " + e.getMessage(), e);
		}
	}

	private String resolveNpm() {
		if (getNpmExecutable().isPresent()) {
			return getNpmExecutable().get();
		}
		// On Windows npm ships as a .cmd script, so launching the process needs the extension.
		return isWindows() ? "npm.cmd" : "npm";
	}

	private String resolveNode() {
		if (getNodeExecutable().isPresent()) {
			return getNodeExecutable().get();
		}
		return "node";
	}

	private static boolean isWindows() {
		// An unset os.name falls back to "" and is treated as not Windows; "Windows 11", for
		// example, matches.
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
	}
}
