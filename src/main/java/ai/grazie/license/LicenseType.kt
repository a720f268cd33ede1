package ai.grazie.license

import ai.grazie.license.LicenseType.IdeServices.cloudPayAsYouGo
import ai.grazie.license.LicenseType.IdeServices.cloudPayAsYouGoTrial
import ai.grazie.license.LicenseType.IdeServices.payAsYouGo
import ai.grazie.license.LicenseType.IdeServices.payAsYouGoTrial
import ai.grazie.license.LicenseType.IdeServices.prepaid
import ai.grazie.license.LicenseType.IdeServices.prepaidTrial
import ai.grazie.license.LicenseType.JetBrainsAI.Individual
import ai.grazie.license.LicenseType.JetBrainsAI.Organizational

/**
 * Entries are directional, so allowing a reverse move needs its own entry. Individual and
 * Organizational variants mirror each other, so keep both halves in step when adding a tier. Pro
 * and ultimate also list trial and freeTier as targets, so "upgrade" here covers downward moves as
 * well.
 */
private val allowedUpgrades: Map<LicenseType, List<LicenseType>> = mapOf(
  Individual.trial to listOf(Individual.pro, Individual.ultimate, Organizational.trial),
  Individual.lite to listOf(Organizational.lite),
  Individual.pro to listOf(Organizational.pro, Individual.trial, Individual.freeTier, Individual.ultimate),
  Individual.ultimate to listOf(Individual.pro, Individual.trial, Organizational.ultimate),
  Individual.freeTier to listOf(Organizational.freeTier, Individual.pro, Individual.ultimate),
  Individual.riderNext to listOf(Individual.riderNextTrial, Organizational.riderNext),
  Individual.riderNextTrial to listOf(Individual.riderNext, Organizational.riderNextTrial),
  Individual.airPreview to listOf(Organizational.airPreview),

  Organizational.trial to listOf(Organizational.pro, Organizational.ultimate, Individual.trial),
  Organizational.lite to listOf(Individual.lite),
  Organizational.pro to listOf(Individual.pro, Organizational.trial, Organizational.freeTier, Organizational.ultimate),
  Organizational.ultimate to listOf(Organizational.pro, Organizational.trial, Individual.ultimate),
  Organizational.freeTier to listOf(Individual.freeTier, Organizational.pro, Organizational.ultimate),
  Organizational.riderNext to listOf(Organizational.riderNextTrial, Individual.riderNext),
  Organizational.riderNextTrial to listOf(Organizational.riderNext, Individual.riderNextTrial),
  Organizational.airPreview to listOf(Individual.airPreview),

  // IDE Services licenses may only switch between their paid and trial variants
  prepaid to listOf(prepaidTrial),
  prepaidTrial to listOf(prepaid),
  payAsYouGo to listOf(payAsYouGoTrial),
  payAsYouGoTrial to listOf(payAsYouGo),
  cloudPayAsYouGo to listOf(cloudPayAsYouGoTrial),
  cloudPayAsYouGoTrial to listOf(cloudPayAsYouGo),
)

/**
 * Returns `true` if the upgrade from [fromType] to [toType] is allowed.
 *
 * # Rules
 * * Any upgrade from an AIL license is allowed.
 * * Otherwise the upgrade is allowed only if [toType] is among the permitted targets of [fromType]
 *   (e.g. [Individual.freeTier] to [Individual.pro], or [Individual.pro] to [Organizational.pro]).
 * * License types without permitted targets cannot be upgraded.
 */
fun LicenseType.Companion.isUpgradeAllowed(fromType: LicenseType, toType: LicenseType): Boolean {
  // This check runs before the map lookup, so an AIL source type may move to any type, including
  // ones absent from the map.
  if (fromType.isAIL()) {
    return true
  }

  // A type missing from the map yields null, which compares unequal to true, so unlisted types are
  // refused rather than throwing; a self-upgrade is refused too, since no list contains its own
  // key.
  return allowedUpgrades[fromType]?.contains(toType) == true
}
