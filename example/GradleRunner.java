// Stands in for the gradle command line, which these machines lack: builds the project in a directory with
// Gradle's ProjectBuilder, applies its build.gradle and runs one task after the tasks it depends on.
// Usage: java GradleRunner.java PROJECT_DIR TASK (example/run sets up the classpath).

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;

public class GradleRunner {

	public static void main(String[] args) {
		try {
			File dir = new File(args[0]).getAbsoluteFile();
			// Gradle's caches go under build/, which stays out of git, instead of the project directory itself.
			Project project = ProjectBuilder.builder().withProjectDir(dir)
					.withGradleUserHomeDir(new File(dir, "build/gradle-home")).build();
			project.apply(Map.of("from", "build.gradle"));
			run(project.getTasks().getByName(args[1]), new HashSet<>());
		}
		catch (Throwable e) {
			e.printStackTrace();
			// ProjectBuilder leaves non-daemon threads behind, so the runner always exits explicitly.
			System.exit(1);
		}
		System.exit(0);
	}

	private static void run(Task task, Set<Task> done) {
		if (!done.add(task)) {
			return;
		}
		for (Task dependency : task.getTaskDependencies().getDependencies(task)) {
			run(dependency, done);
		}
		System.out.println("> Task " + task.getPath());
		for (Action<? super Task> action : task.getActions()) {
			action.execute(task);
		}
	}
}
