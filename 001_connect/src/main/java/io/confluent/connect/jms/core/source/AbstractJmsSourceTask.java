package io.confluent.connect.jms.core.source;

import java.util.Map;

import javax.jms.ConnectionFactory;

import org.apache.kafka.connect.source.SourceTask;

/**
 * An abstract {@link org.apache.kafka.connect.source.SourceTask} implementation.
 *
 * @param <C> the configuration type
 */
public abstract class AbstractJmsSourceTask<C extends BaseJmsSourceConnectorConfig> extends SourceTask {

  /**
   * The name of the configuration property defining the JMS task ID.
   */
  public static final String TASK_ID_CONFIG_NAME = "task.jms.id";

  /**
   * Get the task configuration defined by the supplied properties.
   *
   * @param props the task configuration properties supplied by the framework
   * @return the {@link BaseJmsSourceConnectorConfig} implementation; may not be null
   */
  protected abstract C config(
          Map<String, String> props
  );

  /**
   * Get the {@link RecordConverter} to use for this task.
   *
   * @return the record converter; may not be null
   */
  protected abstract RecordConverter converter();

  /**
   * Get the JMS {@link ConnectionFactory} to use for this task.
   *
   * @return the JMS connection factory; may not be null
   */
  protected abstract ConnectionFactory connectionFactory();

  /**
   * Determine whether the throwable is considered retriable. By default this method indicates
   * that no errors are retriable.
   *
   * @param t the error or throwable
   * @return true if the error or {@link Throwable#getCause() a cause} is retriable, or
   *     false otherwise
   */
  protected boolean isRetriable(
          Throwable t
  ) {
    // Returns false for every throwable, including null, and never looks at the cause chain, so a
    // subclass that wants retries must override this.
    return false;
  }

}
