#!/bin/sh
# Run by the agent update once the new agent.jar is in the installation folder: restarts each
# installed service (<name>_<port>_<env>.properties beside this script) through the service
# manager, so that it runs the new jar. Its output goes to the update log.
cd "$(dirname "$0")" || exit 1
for file in *_*_*.properties; do
	[ -f "$file" ] || continue
	service="${file%.properties}"
	if command -v systemctl >/dev/null 2>&1; then
		sudo systemctl restart "${service}_SYSTEMCTL" && echo "restarted ${service}_SYSTEMCTL"
	else
		sudo service "$service" restart && echo "restarted $service"
	fi
done
