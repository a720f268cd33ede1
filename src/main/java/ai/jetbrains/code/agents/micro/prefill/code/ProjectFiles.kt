/*
 * Decides from a file's name alone whether it is a readme or a build file; neither check reads the
 * file's content.
 */
package ai.jetbrains.code.agents.micro.prefill.code

import ai.jetbrains.code.prompt.concepts.file.FileSystemEntry

/** README, README.md, readme.rst, README.en.md... */
fun FileSystemEntry.File.isReadme(): Boolean = name.substringBefore('.').equals("readme", ignoreCase = true)

/**
 * Whole file names in lowercase, checked against the lowercased name, so Makefile and
 * CMakeLists.txt also match.
 */
private val BUILD_FILE_NAMES = setOf(
    "build.gradle", "build.gradle.kts", "settings.gradle", "settings.gradle.kts", "pom.xml", "build.xml", "build.sbt",
    "package.json", "cargo.toml", "go.mod", "pyproject.toml", "setup.py", "setup.cfg", "requirements.txt", "pipfile",
    "makefile", "cmakelists.txt", "meson.build", "gemfile", "composer.json", "mix.exs", "pubspec.yaml", "project.clj",
)

/**
 * Checked against the lowercased extension alone, so App.csproj or Foo.SLN also counts.
 */
private val BUILD_FILE_EXTENSIONS = setOf("csproj", "fsproj", "vbproj", "sln", "vcxproj", "gemspec", "cabal")

/** A file whose name says it builds the project or declares its dependencies. */
fun FileSystemEntry.File.isLikelyBuildFile(): Boolean =
    name.lowercase() in BUILD_FILE_NAMES || extension.lowercase() in BUILD_FILE_EXTENSIONS
