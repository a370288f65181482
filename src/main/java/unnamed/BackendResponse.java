/*
 * Immutable pair of a status code and a retry delay in milliseconds, with equality and hashing
 * over both fields.
 */
package unnamed;

public final class BackendResponse {
  public final int status;
  public final long retryAfterMillis;

  public BackendResponse(int status, long retryAfterMillis) {
    // A zero status is rejected as if it were absent, so every instance carries a non-zero code.
    if(status == 0) {
      throw new NullPointerException("Null status");
    }
    this.status = status;
    this.retryAfterMillis = retryAfterMillis;
  }

  @Override
  public final boolean equals(Object other) {
    if(other == this) {
      return true;
    }
    if(!(other instanceof BackendResponse)){
      return false;
    }
    BackendResponse response = (BackendResponse) other;
    return HashCodes.statusEquals(status, response.status)
            && retryAfterMillis == response.retryAfterMillis;
  }

  @Override
  public final int hashCode() {
    // The delay's high and low 32 bits are folded together with XOR before mixing. For a delay of
    // 5, the shifted half is 0 and the term is 5.
    return ((HashCodes.statusHashCode(status) ^ 0xF4243) * 1000003) ^ (int)
            (retryAfterMillis ^ retryAfterMillis >>> 0x20);
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder("BackendResponse{status=");
    sb.append(HashCodes.statusName(status));
    sb.append(", nextRequestWaitMillis=");
    sb.append(retryAfterMillis);
    sb.append("}");
    return sb.toString();
  }
}
