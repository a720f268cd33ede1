package ai.grazie.code.features.java.cli.completion.context

// Build output directories are skipped when scanning the workspace.
val javaPathsToIgnore = Regex("build")
