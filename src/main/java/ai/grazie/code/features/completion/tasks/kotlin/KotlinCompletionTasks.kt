package ai.grazie.code.features.completion.tasks.kotlin

import ai.grazie.code.features.completion.tasks.DocumentAiCompletionTask
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.nlp.encoder.starcoder.StarCoderTextEncoder

/** Completes the rest of the current Kotlin line. */
class KotlinAiOneLineCompletionTask<Path, Document>(
    documentProvider: DocumentProvider<Path, Document>,
    workspaceProvider: WorkspaceProvider<Path>,
    fs: FileSystemProvider.Select<Path>,
    encoder: StarCoderTextEncoder,
) : DocumentAiCompletionTask<Path, Document>(documentProvider, workspaceProvider, fs, encoder, "code-complete:kotlin-one-line", oneLine = true)

/** Completes several lines of Kotlin (or Java) code. */
class KotlinAiMultiLineCompletionTask<Path, Document>(
    documentProvider: DocumentProvider<Path, Document>,
    workspaceProvider: WorkspaceProvider<Path>,
    fs: FileSystemProvider.Select<Path>,
    encoder: StarCoderTextEncoder,
) : DocumentAiCompletionTask<Path, Document>(documentProvider, workspaceProvider, fs, encoder, "code-complete:multi-line", oneLine = false)
