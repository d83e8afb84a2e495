// Stand-in for horizonos.view.VolumetricWindowToken of the device OS platform SDK (not on Maven
// Central): the token of a volumetric window. Compile stand-in only.
package horizonos.view

class VolumetricWindowToken
