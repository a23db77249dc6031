/* Stand-in for the host platform: the time service of a view (its user's time zone). */
package kd.bos.service;

public interface ITimeService {
}
