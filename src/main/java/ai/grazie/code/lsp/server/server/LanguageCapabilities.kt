package ai.grazie.code.lsp.server.server

import ai.grazie.code.lsp.server.services.LanguageService

/** The capability names of a language service, as the client sees them. */
fun capabilities(service: LanguageService): List<String> = service.capabilities.map { it.id }
