// Stand-in for the PlayHaven ad service's PHContent (the content of an ad); see README, stubs/.
package v2.com.playhaven.model;

public class PHContent {
}
