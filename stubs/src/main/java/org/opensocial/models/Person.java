/*
 * Stand-in for the OpenSocial Java client library, which no registry serves:
 * only the members that this project calls.
 */
package org.opensocial.models;

public class Person {
}
