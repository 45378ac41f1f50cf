// Generator driver bundled with the plugin. ModelinaGenerateTask copies it into its working directory, where
// @asyncapi/modelina and js-yaml are installed, and runs: node generate.mjs <modelina-config.json>
import { readFileSync } from 'node:fs';
import { pathToFileURL } from 'node:url';
import modelina from '@asyncapi/modelina';
import yaml from 'js-yaml';

const config = JSON.parse(readFileSync(process.argv[2], 'utf8'));

// A language is its file generator's export name without the suffix, case ignored: csharp -> CSharpFileGenerator.
const generator = Object.keys(modelina).find((name) => name.toLowerCase() === `${config.language}filegenerator`);
if (!generator) {
	console.error(`Unknown Modelina language: ${config.language}`);
	process.exit(1);
}

// Only preset exports are ids, so a typo or another export's name fails instead of being used as a preset.
function preset(id) {
	if (!/_PRESET$/.test(id) || !modelina[id]) {
		throw new Error(`Unknown Modelina preset: ${id}`);
	}
	return modelina[id];
}
const presets = config.presets.map((entry) =>
	typeof entry === 'string' ? preset(entry) : { ...entry, preset: preset(entry.preset) });

// js-yaml reads JSON documents too, JSON being a subset of YAML.
let document = yaml.load(readFileSync(config.inputFile, 'utf8'));
if (config.transformScript) {
	const transform = (await import(pathToFileURL(config.transformScript).href)).default;
	document = (await transform(document, config.transformEnv)) ?? document;
}

const models = await new modelina[generator]({ ...config.options, presets })
	.generateToFiles(document, config.outputDir, config.completeOptions, true);
for (const model of models) {
	console.log(`Generated ${model.modelName}`);
}
