package br.com.galvidor.commons.util;

import br.com.galvidor.commons.collection.CollectionUtils;
import br.com.galvidor.commons.log.LogU;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 
 * This class leverages the execution of commands that should retry if have
 * problems. Doesn't accept negative retries and can be constructed as goes
 * bellow:
 * <code>	
 * 	new RetryCommand.Builder(requestJSON)
 * 		.retry(3)
 * 		.execute();
 * </code>
 * 
 * The default configuration consumes exceptions and prints full stacktrace.
 *
 */
public final class RetryCommand {

	private static final  String LOG_TAG = "RetryCommand";

	private final Command command;

	private final int attempts;

	private final List<RuntimeException> failures;

	private final boolean consume;

	private final boolean fullStackTrace;

	/**
	 * Makes a second execute on the same instance throw IllegalStateException.
	 */
	private boolean executeCalled = false;

	private RetryCommand(Builder builder) {
		command = builder.command;
		attempts = builder.attempts;
		failures = builder.failures;
		consume = builder.consume;
		fullStackTrace = builder.fullStackTrace;
	}

	/**
	 * Retries on any {@link RuntimeException} when no failures were defined,
	 * otherwise only on the ones matching {@link #failures}
	 */
	public void execute() {
		if (executeCalled) {
			throw new IllegalStateException("cannot reuse a RetryCommand");
		}
		executeCalled = true;
		// attempts is the total number of runs, not extra retries, so retry(3) runs the command at
		// most three times.
		for (int i = 0; i < attempts; i++) {
			try {
				// Only RuntimeException is caught. An Error ends execution at once, with no retry
				// or logging.
				command.execute();
				break;
			} catch (RuntimeException e) {
				// Retries only while attempts remain and the failure qualifies. An empty failures
				// list accepts any RuntimeException.
				if (i + 1 < attempts && (CollectionUtils.isEmpty(failures) || isInstanceOfDefinedFailures(e))) {
					LogU.i(LOG_TAG, e, "Failure when executing command. Trying again...\nError was", e.getMessage());
				} else {
					logFailure(e);
					// With consume set, the last failure is logged and swallowed, and the caller
					// sees a normal return.
					if (!consume) {
						throw e;
					}
					break;
				}
			}
		}
	}

	private boolean isInstanceOfDefinedFailures(RuntimeException e) {
		for(RuntimeException failure : failures){
			if(failure.getClass().isInstance(e)){
				return true;
			}
		}
		return false;
	}

	private void logFailure(RuntimeException e) {
		// With fullStackTrace, the exception itself goes to LogU; otherwise only its message is
		// logged.
		if (fullStackTrace) {
			LogU.w(LOG_TAG, e, "Failure when executing command. Givin up after", attempts, "attempts...");
		} else {
			LogU.w(LOG_TAG, "Failure when executing command. Givin up after", attempts, "attempt(s) due to \"", e.getMessage(), "\"");
		}
	}

	static public class Builder {

		/**
		 * A single attempt by default, meaning no retry.
		 */
		private static final int DEFAULT_RETRY_ATTEMPTS = 1;

		private int attempts = DEFAULT_RETRY_ATTEMPTS;

		private List<RuntimeException> failures = new ArrayList<>();

		private boolean consume = DEFAULT_CONSUME_EXCEPTION;

		private boolean fullStackTrace = DEFAULT_FULL_STACK_TRACE;

		private final Command command;

		/**
		 * These are compile-time constants, so the field initializers above may read them before
		 * their declaration.
		 */
		private static final boolean DEFAULT_CONSUME_EXCEPTION = true;

		private static final boolean DEFAULT_FULL_STACK_TRACE = true;

		public Builder(Command command) {
			Validate.notNull(command, "command cannot be null");
			this.command = command;
		}

		/**
		 * @param attempts must be >= 1
		 * @return
		 */
		public Builder retry(int attempts) {
			Validate.isTrue(attempts >= 1, "attempts must be >= 1");
			this.attempts = attempts;
			return this;
		}

		/**
		 * RuntimeException to retry on when found, defaults to <b>all
		 * RuntimeException</b>. When is used it cannot be empty or null,
		 * must be at least one RuntimeException.
		 * 
		 * The list of failures becomes unmodifiable after this call, so it
		 * can be called only once per builder.
		 * 
		 * @param failuresToHandle 
		 */
		public Builder when(RuntimeException... failuresToHandle) {
			Validate.notEmpty(failuresToHandle, "failures cannot be empty");
			for (RuntimeException failure : failuresToHandle) {
				failures.add(failure);
			}

			// After wrapping, a second when call throws UnsupportedOperationException at add.
			failures = Collections.unmodifiableList(failures);
			return this;
		}

		/**
		 * When exception must be consumed, ie: when {@link #execute()} should
		 * not throw any exception. By default it is consumed.
		 * 
		 * @param consume
		 * @return
		 */
		public Builder consumeException(boolean consume) {
			this.consume = consume;
			return this;
		}

		public Builder fullStackTrace(boolean fullStackTrace) {
			this.fullStackTrace = fullStackTrace;
			return this;
		}

		public RetryCommand build() {
			return new RetryCommand(this);
		}

		/**
		 * @see RetryCommand#execute()
		 */
		public void execute() {
			// Builds a fresh RetryCommand on each call, so the same builder can be executed more
			// than once.
			build().execute();
		}
	}
}
