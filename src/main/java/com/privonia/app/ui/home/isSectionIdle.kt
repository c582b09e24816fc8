/*
 * A section is idle unless its title's entry is loading; a missing or null entry counts as idle.
 */
package com.privonia.app.ui.home

internal suspend fun isSectionIdle(sections: Map<String, SectionSearch?>, title: String): Boolean {
    return sections[title]?.loading != true
}
