// Stand-in for Nexus Repository Manager's scheduling: when a task runs; here every task is run by hand.
package org.sonatype.nexus.scheduling;

public class Schedule
{
}
