package com.fenmelia.modelina.gradle;

import groovy.json.JsonOutput;

/**
 * Writes the generator driver's config as JSON. The work is handed to groovy-json, which Gradle ships on its own
 * classpath, so the plugin carries no JSON library of its own.
 */
final class Json {

	private Json() {
	}

	static String write(Object value) {
		return JsonOutput.toJson(value);
	}
}
