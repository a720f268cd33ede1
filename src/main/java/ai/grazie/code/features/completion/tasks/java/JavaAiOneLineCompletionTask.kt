package ai.grazie.code.features.completion.tasks.java

import ai.grazie.code.features.completion.tasks.DocumentAiCompletionTask
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.nlp.encoder.starcoder.StarCoderTextEncoder

/** Completes the rest of the current Java line. */
class JavaAiOneLineCompletionTask<Path, Document>(
    documentProvider: DocumentProvider<Path, Document>,
    workspaceProvider: WorkspaceProvider<Path>,
    fs: FileSystemProvider.Select<Path>,
    encoder: StarCoderTextEncoder,
) : DocumentAiCompletionTask<Path, Document>(documentProvider, workspaceProvider, fs, encoder, "code-complete:java-one-line", oneLine = true)
