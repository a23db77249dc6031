/* Stand-in for the host platform: the user service of a view (the current user's session). */
package kd.bos.service;

public interface IUserService {
}
