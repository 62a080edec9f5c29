/*
 * Picks which release feed a firmware search reads: official releases or EVO nightlies.
 */
package de.evvifen.meshcoresolarota;

enum FirmwareSource {
  OFFICIAL,
  EVO
}
